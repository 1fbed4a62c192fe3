package unnamed;

import org.json.JSONObject;

public class CmdMsg extends BaseMsg {
    private JSONObject payload;

    private void setCmdId(JSONObject jSONObject) {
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
