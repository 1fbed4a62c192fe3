package unnamed;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One reply of the GRS server: status, headers and the JSON body with the service sections.
 */
public class GrsResponse {
    private final int code;

    private final JSONObject body;

    private final long expireTime;

    /**
     * The entries expire after the reply's "Cache-Control: max-age" seconds, counted from now; a
     * reply without one expires at once.
     */
    public GrsResponse(int code, Map<String, List<String>> headers, byte[] body) {
        this.code = code;
        this.body = parseBody(body);
        this.expireTime = System.currentTimeMillis() + getMaxAgeSeconds(headers) * 1000L;
    }

    private static JSONObject parseBody(byte[] body) {
        try {
            return new JSONObject(new String(body, StandardCharsets.UTF_8));
        } catch (JSONException e) {
            PushLogger.errorMessage("grs body is not json");
            return null;
        }
    }

    private static long getMaxAgeSeconds(Map<String, List<String>> headers) {
        for (Map.Entry<String, List<String>> header : headers.entrySet()) {
            if (!"cache-control".equalsIgnoreCase(header.getKey())) {
                continue;
            }
            for (String value : header.getValue()) {
                for (String directive : value.split(",")) {
                    String item = directive.trim().toLowerCase(Locale.ENGLISH);
                    if (item.startsWith("max-age=")) {
                        return IntUtils.parseLong(item.substring(8), 0L);
                    }
                }
            }
        }
        return 0L;
    }

    /**
     * True for a status other than 200 or a body that is not a JSON object.
     */
    public boolean isFailed() {
        return code != 200 || body == null;
    }

    public JSONObject getBody() throws JSONException {
        if (body == null) {
            throw new JSONException("no grs body");
        }
        return body;
    }

    /**
     * Epoch milliseconds as a decimal string, as GrsCache stores it.
     */
    public String getExpireTime() {
        return String.valueOf(expireTime);
    }
}
