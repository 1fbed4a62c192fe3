package unnamed;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

public abstract class BaseMsg extends BaseCommand {
    private static ByteArrayOutputStream payloadBuffer = new ByteArrayOutputStream(8192);

    public BaseMsg() {
    }

    public BaseMsg(byte b) {
        this.cmdId = b;
    }

    // bit 1 of the control byte: payload present; bit 0: payload is gzip-compressed
    protected JSONObject parseJsonPayload(byte b, PacketBuffer packetBuffer) {
        if ((b & 2) != 2) {
            return null;
        }
        try {
            int readShort = BitUtil.readShort(packetBuffer.getBuffer(), packetBuffer.skip(2));
            if (readShort == -1) {
                return null;
            }
            if ((1 & b) != 1) {
                return new JSONObject(new String(packetBuffer.getBuffer(), packetBuffer.skip(readShort), readShort, StandardCharsets.UTF_8));
            } else if (!GzipUtils.gunzipToStream(packetBuffer.getBuffer(), packetBuffer.skip(readShort), readShort, payloadBuffer)) {
                return null;
            } else {
                return new JSONObject(payloadBuffer.toString(StandardCharsets.UTF_8.name()));
            }
        } catch (Exception unused) {
            PushLogger.error("failed to parser payload");
            return null;
        }
    }

    public abstract BaseMsg decode(PacketBuffer packetBuffer);
}
