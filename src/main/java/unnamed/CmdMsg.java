package unnamed;

import org.json.JSONObject;

public class CmdMsg extends BaseMsg {
    private JSONObject payload;

    private void setCmdId(JSONObject jSONObject) {
        // A command without a readable payload keeps sub-command -1, which no handler takes.
        if (jSONObject == null) {
            return;
        }
        this.subCmdId = (byte) jSONObject.optInt("cmdid", -1);
    }

    public JSONObject getPayload() {
        return this.payload;
    }

    @Override
    public BaseMsg decode(PacketBuffer packetBuffer) {
        this.payload = parseJsonPayload((byte) packetBuffer.readUnsignedByte(), packetBuffer);
        setCmdId(this.payload);
        return this;
    }
}
