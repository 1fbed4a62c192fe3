// Stands in for the topic server (GRS "topicUrl"): topic subscribe and unsubscribe, on the HTTPS
// stand-in. A request is accepted (ret 0) when its token is the live token the token server
// stand-in gave to the package of topic_scope; the server then keeps or drops the topic for that
// package. A request without token, topic or package gets ret 1, a token that is not the
// package's gets ret 2.
package unnamed.stub;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class TopicServerStandIn {
    public static final String SUBSCRIBE_SUFFIX = "/rest/appdata/v1/topic/subscribe";

    public static final String UNSUBSCRIBE_SUFFIX = "/rest/appdata/v1/topic/unsubscribe";

    private static TopicServerStandIn instance;

    private final TokenServerStandIn tokenServer;

    // package -> its subscribed topics
    private final Map<String, Set<String>> topics = new ConcurrentHashMap<>();

    private TopicServerStandIn(TokenServerStandIn tokenServer) {
        this.tokenServer = tokenServer;
    }

    /**
     * Adds subscribe and unsubscribe to the HTTPS stand-in, once per process.
     */
    public static synchronized TopicServerStandIn start() throws IOException, GeneralSecurityException, JSONException {
        if (instance == null) {
            instance = new TopicServerStandIn(TokenServerStandIn.start());
            HttpsStandIn https = HttpsStandIn.start();
            https.handle(SUBSCRIBE_SUFFIX, exchange -> instance.serve(exchange, true));
            https.handle(UNSUBSCRIBE_SUFFIX, exchange -> instance.serve(exchange, false));
        }
        return instance;
    }

    public Set<String> topicsOf(String pkg) {
        return topics.computeIfAbsent(pkg, key -> ConcurrentHashMap.newKeySet());
    }

    /**
     * POST {token, topic, topic_scope{pkgName, appId, projectId}, topic_sign{tokenSign}, ...};
     * the reply is {ret}.
     */
    private void serve(HttpExchange exchange, boolean subscribe) throws IOException {
        try {
            if (!"POST".equals(exchange.getRequestMethod())) {
                HttpsStandIn.reply(exchange, 400, "{}");
                return;
            }
            JSONObject request = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            String token = request.optString("token");
            String topic = request.optString("topic");
            JSONObject scope = request.optJSONObject("topic_scope");
            String pkg = scope == null ? "" : scope.optString("pkgName");
            int ret;
            if (token.isEmpty() || topic.isEmpty() || pkg.isEmpty()) {
                ret = 1;
            } else if (tokenServer.ownerOf(token) == null || !tokenServer.ownerOf(token).startsWith(pkg + "/")) {
                ret = 2;
            } else {
                ret = 0;
                if (subscribe) {
                    topicsOf(pkg).add(topic);
                } else {
                    topicsOf(pkg).remove(topic);
                }
            }
            log((subscribe ? "subscribe " : "unsubscribe ") + pkg + " '" + topic + "' -> ret " + ret);
            HttpsStandIn.reply(exchange, 200, new JSONObject().put("ret", ret).toString());
        } catch (JSONException e) {
            HttpsStandIn.reply(exchange, 400, "{}");
        }
    }

    private static void log(String line) {
        System.out.println("[TopicServerStandIn] " + line);
    }
}
