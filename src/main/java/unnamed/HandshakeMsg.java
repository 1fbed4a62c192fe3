package unnamed;

import org.json.JSONObject;

public class HandshakeMsg extends BufferedCommand {
    private String appId;
    private byte type;
    private byte mode;
    private byte version = 2;
    private int sequence;
    private JSONObject payload = new JSONObject();
    private byte extFlag = 0;

    public HandshakeMsg(String str, byte b, byte b2, int i) {
        super((byte) 64);
        this.appId = str;
        this.type = b;
        this.mode = b2;
        this.sequence = i;
    }

    @Override
    public void handle(PacketBuffer packetBuffer) {
        int i;
        ExtHeaderMsg extHeaderMsg;
        byte[] bytes = StringUtils.toBytes(this.appId);
        byte[] bytes2 = StringUtils.toBytes(this.payload.toString());
        int encodeLength = bytes.length + 4 + 1 + 4 + 1 + 1 + 2 + bytes2.length;
        if (this.extFlag != 0) {
            ExtHeaderMsg extHeaderMsg2 = new ExtHeaderMsg(this.extFlag);
            int encodeLength2 = extHeaderMsg2.getEncodeLength();
            encodeLength += encodeLength2;
            i = encodeLength2;
            extHeaderMsg = extHeaderMsg2;
        } else {
            i = 0;
            extHeaderMsg = null;
        }
        prepareBuffer(encodeLength, packetBuffer);
        packetBuffer.writeByte(this.cmdId);
        // the length field does not count the trailing extension header
        BitUtil.writeShort(encodeLength - i, packetBuffer.getBuffer(), packetBuffer.skip(2));
        packetBuffer.writeByte((byte) bytes.length);
        System.arraycopy(bytes, 0, packetBuffer.getBuffer(), packetBuffer.skip(bytes.length), bytes.length);
        packetBuffer.writeByte(this.mode);
        System.arraycopy(BitUtil.intToBytes(this.sequence), 0, packetBuffer.getBuffer(), packetBuffer.skip(4), 4);
        packetBuffer.writeByte(this.type);
        packetBuffer.writeByte(this.version);
        BitUtil.writeShort(bytes2.length, packetBuffer.getBuffer(), packetBuffer.skip(2));
        System.arraycopy(bytes2, 0, packetBuffer.getBuffer(), packetBuffer.skip(bytes2.length), bytes2.length);
        if (extHeaderMsg != null) {
            extHeaderMsg.encodeWithLength(packetBuffer, i);
        }
    }

    public JSONObject getPayload() {
        return this.payload;
    }

    public void setExtFlag(byte b) {
        this.extFlag = b;
    }
}
