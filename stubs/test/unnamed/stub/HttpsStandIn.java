// Stands in for the HTTPS servers the push service finds through its configuration: the routing
// server (GRS), which names the service URLs for a country, and the configuration server (TRS),
// which names the push server, its public key, timeouts and switches. One JDK HttpsServer on
// 127.0.0.1, at the port of the GRS base URL in assets/grs_sdk_server_config.json (the program
// reads that address from the asset, so the port is fixed there), with a certificate signed by the
// test CA that assets/hmsrootcas.bks holds. Every reply is computed from the request; the TRS
// reply points at the push-server stand-in whose address and key the caller sets. Other servers
// add their paths with handle(suffix, handler).
package unnamed.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import unnamed.TsmsServiceInfo;

public final class HttpsStandIn {
    public static final String GRS_PATH = "/grs/v1/route/";

    public static final String TRS_SUFFIX = "/TRSServer/v4/TRSRequest";

    private static final String KEYSTORE = "standin-server.p12";

    private static final char[] KEYSTORE_PASSWORD = "standin".toCharArray();

    private static HttpsStandIn instance;

    // The push server the TRS replies name; set by whoever runs the push-server stand-in.
    public volatile String pushServerHost = "127.0.0.1";

    public volatile int pushServerPort;

    public volatile String pushServerPublicKey = "";

    public volatile int pushServerKeyVersion = 1;

    // False makes the routing server answer 503, as an unreachable GRS would leave the program.
    public volatile boolean grsAvailable = true;

    // False makes the configuration server answer 503, as if it were down.
    public volatile boolean trsAvailable = true;

    public final AtomicInteger grsQueries = new AtomicInteger();

    public final AtomicInteger trsQueries = new AtomicInteger();

    private final Map<String, HttpHandler> suffixHandlers = new ConcurrentHashMap<>();

    private final HttpsServer server;

    private HttpsStandIn(int port) throws IOException, GeneralSecurityException {
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 16);
        server.setHttpsConfigurator(new HttpsConfigurator(serverContext(KEYSTORE)));
        server.setExecutor(Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "HttpsStandIn");
            thread.setDaemon(true);
            return thread;
        }));
        server.createContext(GRS_PATH, this::serveGrs);
        server.createContext("/", this::serveBySuffix);
        suffixHandlers.put(TRS_SUFFIX, this::serveTrs);
        server.start();
        log("listening on " + getBaseUrl());
    }

    /**
     * The one server of this process, started on first use at the asset's port. A port already
     * taken (another run's stand-in) fails here.
     */
    public static synchronized HttpsStandIn start() throws IOException, GeneralSecurityException, JSONException {
        if (instance == null) {
            instance = new HttpsStandIn(configuredPort());
        }
        return instance;
    }

    private static int configuredPort() throws IOException, JSONException {
        try (InputStream in = resource("assets/grs_sdk_server_config.json")) {
            String json = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            String baseUrl = new JSONObject(json).getJSONObject("grs_server").getJSONArray("grs_base_url").getString(0);
            return URI.create(baseUrl).getPort();
        }
    }

    private static InputStream resource(String name) throws IOException {
        InputStream in = HttpsStandIn.class.getClassLoader().getResourceAsStream(name);
        if (in == null) {
            throw new IOException("missing resource " + name);
        }
        return in;
    }

    /**
     * A server TLS context over a PKCS12 key store of the test resources (password "standin").
     */
    public static SSLContext serverContext(String keystore) throws IOException, GeneralSecurityException {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = resource(keystore)) {
            keyStore.load(in, KEYSTORE_PASSWORD);
        }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keyStore, KEYSTORE_PASSWORD);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(factory.getKeyManagers(), null, null);
        return context;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public String getBaseUrl() {
        return "https://127.0.0.1:" + getPort();
    }

    /**
     * Serves every request whose path ends with the suffix (the service URLs may carry a prefix).
     */
    public void handle(String pathSuffix, HttpHandler handler) {
        suffixHandlers.put(pathSuffix, handler);
    }

    /**
     * Where the routes of a country lead: "/global" without one, else "/" and the lower-case code.
     */
    public String routeFor(String country) {
        return getBaseUrl() + "/" + (country.isEmpty() ? "global" : country.toLowerCase(Locale.ROOT));
    }

    private void serveBySuffix(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        for (Map.Entry<String, HttpHandler> entry : suffixHandlers.entrySet()) {
            if (path.endsWith(entry.getKey())) {
                entry.getValue().handle(exchange);
                return;
            }
        }
        reply(exchange, 404, "{}");
    }

    /**
     * GET /grs/v1/route/<service>?country_source=APP[&ser_country=CC]. With a country the push
     * services' URLs come in "com.huawei.hms.pushcore", without one only the TRS URL, in
     * "com.huawei.cloud.hwpush"; the dnKeeper and TSMS sections come always. All lead here.
     */
    private void serveGrs(HttpExchange exchange) throws IOException {
        grsQueries.incrementAndGet();
        String service = exchange.getRequestURI().getPath().substring(GRS_PATH.length());
        Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
        if (!"GET".equals(exchange.getRequestMethod()) || !"hwpush".equals(service)
            || !"APP".equals(query.get("country_source"))) {
            reply(exchange, 400, "{}");
            return;
        }
        if (!grsAvailable) {
            reply(exchange, 503, "{}");
            return;
        }
        String country = query.getOrDefault("ser_country", "").toUpperCase(Locale.ROOT);
        String route = routeFor(country);
        try {
            JSONObject body = new JSONObject();
            if (country.isEmpty()) {
                body.put("com.huawei.cloud.hwpush", new JSONObject().put("trsUrl", route));
            } else {
                JSONObject core = new JSONObject();
                for (String key : new String[] {"trsUrl", "tokenUrl", "topicUrl", "analyticUrl", "reportEventUrl",
                    "imgTrustUrl", "campaignMaterialUrl"}) {
                    core.put(key, route);
                }
                core.put("storageDefault", route);
                body.put("com.huawei.hms.pushcore", core);
            }
            body.put("com.huawei.dnkeeper", new JSONObject().put("ROOT", getBaseUrl()));
            body.put(TsmsServiceInfo.getServiceName(), new JSONObject().put("ROOT", route).put("CDN", route));
            exchange.getResponseHeaders().add("Cache-Control", "max-age=86400");
            log("grs " + service + " country '" + country + "' -> " + route);
            reply(exchange, 200, body.toString());
        } catch (JSONException e) {
            reply(exchange, 500, "{}");
        }
    }

    /**
     * POST of a TrsReq {belong_id, country, query_type}. The reply's config is this machine's push
     * server for the request's country: the belong id is "1" for CN, "7" for RU and "5" elsewhere,
     * and trsUrl names the route the request came by.
     */
    private void serveTrs(HttpExchange exchange) throws IOException {
        trsQueries.incrementAndGet();
        if (!trsAvailable) {
            reply(exchange, 503, "{}");
            return;
        }
        try {
            JSONObject request = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            String country = request.optString("country", "").toUpperCase(Locale.ROOT);
            if (!"POST".equals(exchange.getRequestMethod()) || country.isEmpty()) {
                reply(exchange, 400, "{}");
                return;
            }
            String path = exchange.getRequestURI().getPath();
            JSONObject server = new JSONObject().put("ipv4", pushServerHost).put("ipv4Port", pushServerPort)
                .put("ipv6", "").put("ipv6Port", -1);
            JSONObject config = new JSONObject()
                .put("countryCode", country)
                .put("regionCode", country)
                .put("belongId", "CN".equals(country) ? "1" : "RU".equals(country) ? "7" : "5")
                .put("trsUrl", getBaseUrl() + path.substring(0, path.length() - TRS_SUFFIX.length()))
                .put("serverIps", new JSONArray().put(server))
                .put("serverIp", pushServerHost)
                .put("serverPort", pushServerPort)
                .put("serverPublicKey", pushServerPublicKey)
                .put("keyVersion", pushServerKeyVersion)
                .put("sslMode", 5)
                .put("connectTimeout", 30)
                .put("readTimeout", 20)
                .put("pushEnabled", true)
                .put("trsAllowed", true);
            log("trs country " + country + " query_type " + request.optInt("query_type") + " -> push server "
                + pushServerHost + ":" + pushServerPort);
            reply(exchange, 200, new JSONObject().put("result", 0).put("config", config).toString());
        } catch (JSONException e) {
            reply(exchange, 400, "{}");
        }
    }

    private static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        if (rawQuery == null) {
            return query;
        }
        for (String pair : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                query.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return query;
    }

    public static void reply(HttpExchange exchange, int code, String json) throws IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static void log(String line) {
        System.out.println("[HttpsStandIn] " + line);
    }
}
