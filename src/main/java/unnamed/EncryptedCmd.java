/*
 * Writes command 72 with a length of 3 (id plus two length bytes), or 4 when PowerStatus is
 * enabled and encryption was requested; only in that case is the device status byte appended.
 */
package unnamed;

public class EncryptedCmd extends BufferedCommand {
    private boolean useEncrypt;

    public EncryptedCmd(boolean useEncrypt) {
        super((byte) 72);
        this.useEncrypt = useEncrypt;
    }

    @Override
    public void handle(PacketBuffer writer) {
        int dataLen;
        boolean enable = PowerStatus.isEnable();
        if (!enable || !this.useEncrypt) {
            dataLen = 3;
        } else {
            dataLen = 4;
        }
        prepareBuffer(dataLen, writer);
        writer.writeByte(cmdId);
        BitUtil.writeShort(dataLen, writer.getBuffer(), writer.skip(2));
        if (enable && this.useEncrypt) {
            writer.writeByte(PowerStatus.getDeviceStatus());
        }
    }
}
