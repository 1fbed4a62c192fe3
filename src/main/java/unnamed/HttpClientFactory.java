/*
 * Builds and caches two OkHttp clients that share one setup. Both take connect and read timeouts
 * in seconds from PushConfig, offer HTTP/2 with an HTTP/1.1 fallback, and use HostVerifier. Both
 * use a TLS socket factory built on a trust manager loaded from a bundled BKS store, and neither
 * uses a proxy. The alternate client also resolves names through DnsLookupAdapter. Each getter
 * builds its client on the first call under the class lock and returns the cached one afterwards,
 * so later timeout changes in PushConfig do not reach an existing client.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.net.Proxy;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Protocol;

/**
 * 封装https客户端的创建
 */
public class HttpClientFactory {

    /**
     * Built lazily by getClient; it stays null when building throws, so the next call tries again.
     */
    private static OkHttpClient client;

    /**
     * Built lazily by getAlternateClient, with the same retry-on-failure behaviour.
     */
    private static OkHttpClient alternateClient;

    private static OkHttpClient buildClient(long connectTimeout, long readTimeout)
            throws IOException, KeyManagementException, NoSuchAlgorithmException {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        builder.connectTimeout(connectTimeout, TimeUnit.SECONDS);
        builder.readTimeout(readTimeout, TimeUnit.SECONDS);
        builder.hostnameVerifier(new HostVerifier());
        builder.protocols(Arrays.asList(Protocol.HTTP_2, Protocol.HTTP_1_1));
        // try-with-resources closes the store stream once the trust manager has been built from
        // it. A missing resource aborts with an IOException, and nothing is cached.
        try (InputStream certStream = ResourceConfig.openResource("assets/hmsrootcas.bks")) {
            if (certStream == null) {
                throw new IOException("bks resource read failed");
            }
            BksTrustManager bksTrustManager = new BksTrustManager(certStream, "");
            builder.sslSocketFactory(new TlsSocketFactory(bksTrustManager), bksTrustManager);
            // The proxy is set after applyClientDefaults, so NO_PROXY replaces any proxy that call
            // may have configured.
            HttpDefaults.applyClientDefaults(builder);
            builder.proxy(Proxy.NO_PROXY);
        }
        return builder.build();
    }

    private static OkHttpClient buildClientWithDns(long connectTimeout, long readTimeout)
            throws IOException, KeyManagementException, NoSuchAlgorithmException {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        builder.connectTimeout(connectTimeout, TimeUnit.SECONDS);
        builder.readTimeout(readTimeout, TimeUnit.SECONDS);
        builder.hostnameVerifier(new HostVerifier());
        builder.protocols(Arrays.asList(Protocol.HTTP_2, Protocol.HTTP_1_1));
        try (InputStream certStream = ResourceConfig.openResource("assets/hmsrootcas.bks")) {
            if (certStream == null) {
                throw new IOException("bks resource read failed");
            }
            BksTrustManager bksTrustManager = new BksTrustManager(certStream, "");
            builder.sslSocketFactory(new TlsSocketFactory(bksTrustManager), bksTrustManager);
            HttpDefaults.applyClientDefaults(builder);
            builder.proxy(Proxy.NO_PROXY);
            // This is the only difference from buildClient: host names go through DnsLookupAdapter
            // instead of OkHttp's default system resolver.
            builder.dns(new DnsLookupAdapter());
        }
        return builder.build();
    }

    public static synchronized OkHttpClient getClient()
            throws IOException, KeyManagementException, NoSuchAlgorithmException {
        if (HttpClientFactory.client != null) {
            return HttpClientFactory.client;
        }
        return HttpClientFactory.client = HttpClientFactory.buildClient(
                PushConfig.getInstance().getConnectTimeout(), PushConfig.getInstance()
                        .getReadTimeout());
    }

    public static synchronized OkHttpClient getAlternateClient()
            throws IOException, KeyManagementException, NoSuchAlgorithmException {
        if (HttpClientFactory.alternateClient != null) {
            return HttpClientFactory.alternateClient;
        }
        return HttpClientFactory.alternateClient = HttpClientFactory
                .buildClientWithDns(PushConfig.getInstance()
                                .getConnectTimeout(),
                        PushConfig.getInstance()
                                .getReadTimeout());
    }
}
