/*
 * Base for messages read off the wire: each subclass reads its own fields in decode.
 * parseJsonPayload then reads the optional JSON body that ends several frames, guided by a control
 * byte the subclass has already read. Plain bodies are decoded as UTF-8 in place. Gzip bodies are
 * inflated into one static buffer shared by every instance and parsed from there.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

public abstract class BaseMsg extends BaseCommand {
    private static ByteArrayOutputStream payloadBuffer = new ByteArrayOutputStream(8192);

    public BaseMsg() {
    }

    public BaseMsg(byte cmdId) {
        this.cmdId = cmdId;
    }

    // bit 1 of the control byte: payload present; bit 0: payload is gzip-compressed
    protected JSONObject parseJsonPayload(byte control, PacketBuffer packetBuffer) {
        if ((control & 2) != 2) {
            return null;
        }
        try {
            int length = BitUtil.readShort(packetBuffer.getBuffer(), packetBuffer.skip(2));
            // A length read as -1 ends parsing with null. Every failure, including a JSON or gzip
            // exception caught below, also returns null instead of throwing, so callers must
            // expect a null payload.
            if (length == -1) {
                return null;
            }
            if ((1 & control) != 1) {
                return new JSONObject(new String(packetBuffer.getBuffer(), packetBuffer.skip(length), length, StandardCharsets.UTF_8));
            } else if (!GzipUtils.gunzipToStream(packetBuffer.getBuffer(), packetBuffer.skip(length), length, payloadBuffer)) {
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
