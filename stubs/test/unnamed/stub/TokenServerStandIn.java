// Stands in for the token server (GRS "tokenUrl"): token apply and cancel, on the HTTPS stand-in.
// Apply gives each app of the request a new token, computed from the request's device id,
// package, user and subject and a serial number, with a sign made from the token. The server
// remembers the one live token of each package, user and subject, so that cancel can check that a
// token belongs to the package that cancels it.
package unnamed.stub;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public final class TokenServerStandIn {
    public static final String APPLY_SUFFIX = "/rest/hwpush/v1/apply";

    public static final String CANCEL_SUFFIX = "/rest/hwpush/v1/cancel";

    private static TokenServerStandIn instance;

    public final AtomicInteger applyRequests = new AtomicInteger();

    public final AtomicInteger cancelRequests = new AtomicInteger();

    private final AtomicInteger serial = new AtomicInteger();

    // live token -> "pkg/user/subject"
    private final Map<String, String> owners = new ConcurrentHashMap<>();

    private TokenServerStandIn() {
    }

    /**
     * Adds apply and cancel to the HTTPS stand-in, once per process.
     */
    public static synchronized TokenServerStandIn start() throws IOException, GeneralSecurityException, JSONException {
        if (instance == null) {
            HttpsStandIn https = HttpsStandIn.start();
            instance = new TokenServerStandIn();
            https.handle(APPLY_SUFFIX, instance::serveApply);
            https.handle(CANCEL_SUFFIX, instance::serveCancel);
        }
        return instance;
    }

    /**
     * "pkg/user/subject" of a live token; null for a token the server never gave, or took back.
     */
    public String ownerOf(String token) {
        return owners.get(token);
    }

    /**
     * POST {"token_context":{"hwpush":[{pkg_name, user_id, subject_id, ...}], "device_info":
     * {device_id, ...}}, ...}. Each app gets {pkg_name, user_id, subject_id, ret 0, token,
     * token_sign}; an app without a package or numeric user, or a request without a device id,
     * gets ret 6 and no token. A new token replaces the one the same app held.
     */
    private void serveApply(HttpExchange exchange) throws IOException {
        applyRequests.incrementAndGet();
        try {
            JSONObject context = readJson(exchange).getJSONObject("token_context");
            String deviceId = context.getJSONObject("device_info").optString("device_id");
            JSONArray apps = context.getJSONArray("hwpush");
            JSONArray tokens = new JSONArray();
            for (int i = 0; i < apps.length(); i++) {
                JSONObject app = apps.getJSONObject(i);
                String pkg = app.optString("pkg_name");
                String user = app.optString("user_id");
                String owner = pkg + "/" + user + "/" + app.optString("subject_id");
                JSONObject item = new JSONObject().put("pkg_name", pkg).put("user_id", user)
                    .put("subject_id", app.optString("subject_id"));
                if (pkg.isEmpty() || !user.matches("\\d+") || deviceId.isEmpty()) {
                    tokens.put(item.put("ret", 6));
                    continue;
                }
                String token = sha256(deviceId + "/" + owner + "/" + serial.incrementAndGet());
                owners.values().remove(owner);
                owners.put(token, owner);
                tokens.put(item.put("ret", 0).put("token", token).put("token_sign", sha256("sign/" + token)));
            }
            log("apply of " + apps.length() + " apps");
            HttpsStandIn.reply(exchange, 200, new JSONObject().put("tokens", tokens).toString());
        } catch (JSONException e) {
            HttpsStandIn.reply(exchange, 400, "{}");
        }
    }

    /**
     * POST {"cancel_context":{"hwpush":[{pkg_name, token, subject_id, delete_reason, ...}], ...},
     * ...}. A live token of that package and subject is taken back with ret 0; any other gets ret 2.
     */
    private void serveCancel(HttpExchange exchange) throws IOException {
        cancelRequests.incrementAndGet();
        try {
            JSONArray apps = readJson(exchange).getJSONObject("cancel_context").getJSONArray("hwpush");
            JSONArray tokens = new JSONArray();
            for (int i = 0; i < apps.length(); i++) {
                JSONObject app = apps.getJSONObject(i);
                String token = app.optString("token");
                String owner = owners.get(token);
                boolean matches = owner != null && owner.startsWith(app.optString("pkg_name") + "/")
                    && owner.endsWith("/" + app.optString("subject_id"));
                if (matches) {
                    owners.remove(token);
                }
                tokens.put(new JSONObject().put("pkg_name", app.optString("pkg_name")).put("token", token)
                    .put("ret", matches ? 0 : 2));
            }
            log("cancel of " + apps.length() + " tokens");
            HttpsStandIn.reply(exchange, 200, new JSONObject().put("tokens", tokens).toString());
        } catch (JSONException e) {
            HttpsStandIn.reply(exchange, 400, "{}");
        }
    }

    private static JSONObject readJson(HttpExchange exchange) throws IOException, JSONException {
        if (!"POST".equals(exchange.getRequestMethod())) {
            throw new JSONException("not a POST");
        }
        return new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
    }

    private static String sha256(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void log(String line) {
        System.out.println("[TokenServerStandIn] " + line);
    }
}
