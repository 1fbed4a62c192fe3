/*
 * Encodes the handshake frame: command id, two-byte length, the device id with a one-byte length
 * prefix, network type, four-byte sequence, type, version 2, and the JSON payload with a two-byte
 * length. When an extension flag is set, an ExtHeaderMsg is appended after the payload. The buffer
 * is sized for both parts, but the length field covers only the handshake part.
 */
package unnamed;

import org.json.JSONObject;

public class HandshakeMsg extends BufferedCommand {
    private String deviceId;
    private byte type;
    private byte netType;
    private byte version = 2;
    private int sequence;
    /**
     * Starts empty; callers fill it through getPayload before handle serializes it.
     */
    private JSONObject payload = new JSONObject();
    /**
     * Zero means no extension header is appended.
     */
    private byte extFlag = 0;

    public HandshakeMsg(String deviceId, byte type, byte netType, int sequence) {
        super((byte) 64);
        this.deviceId = deviceId;
        this.type = type;
        this.netType = netType;
        this.sequence = sequence;
    }

    @Override
    public void handle(PacketBuffer packetBuffer) {
        int extLength;
        ExtHeaderMsg extHeaderMsg;
        byte[] deviceIdBytes = StringUtils.toBytes(this.deviceId);
        byte[] payloadBytes = StringUtils.toBytes(this.payload.toString());
        // The constants are the 13 fixed bytes: command id, length and the device-id length byte
        // (4), netType 1, sequence 4, type 1, version 1, payload length 2. A 15-byte device id
        // with payload {} gives 15+13+2 = 30; with a five-byte extension the buffer takes 35 while
        // the length field says 30.
        int encodeLength = deviceIdBytes.length + 4 + 1 + 4 + 1 + 1 + 2 + payloadBytes.length;
        if (this.extFlag != 0) {
            extHeaderMsg = new ExtHeaderMsg(this.extFlag);
            extLength = extHeaderMsg.getEncodeLength();
            encodeLength += extLength;
        } else {
            extLength = 0;
            extHeaderMsg = null;
        }
        prepareBuffer(encodeLength, packetBuffer);
        packetBuffer.writeByte(this.cmdId);
        // the length field does not count the trailing extension header
        BitUtil.writeShort(encodeLength - extLength, packetBuffer.getBuffer(), packetBuffer.skip(2));
        packetBuffer.writeByte((byte) deviceIdBytes.length);
        System.arraycopy(deviceIdBytes, 0, packetBuffer.getBuffer(), packetBuffer.skip(deviceIdBytes.length), deviceIdBytes.length);
        packetBuffer.writeByte(this.netType);
        System.arraycopy(BitUtil.intToBytes(this.sequence), 0, packetBuffer.getBuffer(), packetBuffer.skip(4), 4);
        packetBuffer.writeByte(this.type);
        packetBuffer.writeByte(this.version);
        BitUtil.writeShort(payloadBytes.length, packetBuffer.getBuffer(), packetBuffer.skip(2));
        System.arraycopy(payloadBytes, 0, packetBuffer.getBuffer(), packetBuffer.skip(payloadBytes.length), payloadBytes.length);
        if (extHeaderMsg != null) {
            extHeaderMsg.encodeWithLength(packetBuffer, extLength);
        }
    }

    public JSONObject getPayload() {
        return this.payload;
    }

    public void setExtFlag(byte extFlag) {
        this.extFlag = extFlag;
    }
}
