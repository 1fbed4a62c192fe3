package unnamed;

import okhttp3.OkHttpClient;
import okhttp3.Request;

/**
 * Settings shared by every HTTPS client and request beyond what their builders already set. The
 * code names none, so both leave the builder as it is.
 */
public final class HttpDefaults {
    private HttpDefaults() {
    }

    public static void applyClientDefaults(OkHttpClient.Builder builder) {
    }

    public static void applyRequestDefaults(Request.Builder builder) {
    }
}
