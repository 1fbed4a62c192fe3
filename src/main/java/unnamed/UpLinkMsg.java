/*
 * Encodes an outbound frame carrying one JSON payload: command id, two-byte frame length, control
 * byte, two-byte payload length and the payload bytes. The payload is gzip-compressed first when
 * setCompress(true) was called. The payload and the compression choice must be set before handle
 * runs.
 */
package unnamed;

import org.json.JSONObject;

public class UpLinkMsg extends BufferedCommand {
    private boolean compress = false;
    private JSONObject payload;
    private int sendMode = 0;

    public UpLinkMsg(byte cmdId) {
        super(cmdId);
    }

    @Override
    public void handle(PacketBuffer packetBuffer) {
        // Without a payload, a zero data length is set and nothing is written.
        if (this.payload == null) {
            PushLogger.error("UniversalUpLinkMsg encode error, payload is null");
            packetBuffer.setDataLength(0);
            return;
        }
        byte[] bytes = StringUtils.toBytes(this.payload.toString());
        if (this.compress) {
            PushLogger.info("UniversalUpLinkMsg payload need compress");
            bytes = GzipUtils.gzip(bytes);
        }
        // Six fixed bytes: command id 1, length 2, control 1, payload length 2. A 100-byte payload
        // gives 106. The size is taken after gzip, so both length fields match the bytes actually
        // written.
        int length = bytes.length + 2 + 1 + 1 + 2;
        prepareBuffer(length, packetBuffer);
        packetBuffer.writeByte(this.cmdId);
        BitUtil.writeShort(length, packetBuffer.getBuffer(), packetBuffer.skip(2));
        // control byte: payload present, plus the gzip bit when compressed
        packetBuffer.writeByte(this.compress ? (byte) 3 : (byte) 2);
        BitUtil.writeShort(bytes.length, packetBuffer.getBuffer(), packetBuffer.skip(2));
        System.arraycopy(bytes, 0, packetBuffer.getBuffer(), packetBuffer.skip(bytes.length), bytes.length);
    }

    public void setPayload(JSONObject payload) {
        this.payload = payload;
    }

    public JSONObject getPayload() {
        return this.payload;
    }

    public boolean isCompress() {
        return this.compress;
    }

    public void setCompress(boolean compress) {
        this.compress = compress;
    }

    public int getSendMode() {
        return this.sendMode;
    }

    public void setSendMode(int sendMode) {
        this.sendMode = sendMode;
    }
}
