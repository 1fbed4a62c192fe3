/*
 * Decodes a frame of one control byte and an optional JSON payload, then keeps the payload's
 * "cmdid" value, cut to a byte, as the sub-command id, -1 when absent.
 */
package unnamed;

import org.json.JSONObject;

public class CmdMsg extends BaseMsg {
    private JSONObject payload;

    private void readSubCmdId(JSONObject payload) {
        this.subCmdId = (byte) payload.optInt("cmdid", -1);
    }

    public JSONObject getPayload() {
        return this.payload;
    }

    @Override
    public BaseMsg decode(PacketBuffer packetBuffer) {
        this.payload = parseJsonPayload((byte) packetBuffer.readUnsignedByte(), packetBuffer);
        readSubCmdId(this.payload);
        return this;
    }
}
