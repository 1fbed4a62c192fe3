/*
 * Builds the extension header, either sent alone through handle or appended to a handshake through
 * encodeWithLength. PowerStatus.isEnable picks one of two layouts: five bytes (command id,
 * two-byte length, flag, device status) or two bytes (command id, flag). When enabled, the
 * constructor also switches the command id from 70 to 84.
 */
package unnamed;

public class ExtHeaderMsg extends BufferedCommand {
    private byte flag;

    public ExtHeaderMsg(byte flag) {
        super((byte) 70);
        if (PowerStatus.isEnable()) {
            setCmdId((byte) 84);
        }
        this.flag = flag;
    }

    @Override
    public void handle(PacketBuffer packetBuffer) {
        byte deviceStatus;
        if (PowerStatus.isEnable()) {
            prepareBuffer(5, packetBuffer);
            packetBuffer.writeByte(this.cmdId);
            BitUtil.writeShort(5, packetBuffer.getBuffer(), packetBuffer.skip(2));
            packetBuffer.writeByte(this.flag);
            deviceStatus = PowerStatus.getDeviceStatus();
        } else {
            prepareBuffer(2, packetBuffer);
            packetBuffer.writeByte(this.cmdId);
            deviceStatus = this.flag;
        }
        packetBuffer.writeByte(deviceStatus);
    }

    void encodeWithLength(PacketBuffer packetBuffer, int length) {
        if (PowerStatus.isEnable()) {
            packetBuffer.writeByte(this.cmdId);
            BitUtil.writeShort(length, packetBuffer.getBuffer(), packetBuffer.skip(2));
            packetBuffer.writeByte(this.flag);
            packetBuffer.writeByte(PowerStatus.getDeviceStatus());
            return;
        }
        packetBuffer.writeByte(this.cmdId);
        packetBuffer.writeByte(this.flag);
    }

    /**
     * Must equal the bytes encodeWithLength writes, since HandshakeMsg sizes its buffer with it:
     * 1+2+1+1 = 5 when enabled, 1+1 = 2 otherwise.
     */
    public int getEncodeLength() {
        return PowerStatus.isEnable() ? 5 : 2;
    }
}
