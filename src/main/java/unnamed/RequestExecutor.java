/*
 * Sends a JSON POST to one URL and returns the response body as a string, or null on failure.
 * request tries the client that uses local DNS unless three failures are recorded within the retry
 * window taken from PushConfig. It stores failure counts and times in AppContext, then falls back
 * to the alternate client that resolves through DnsLookupAdapter. Failures on either path are
 * logged and reported to statistics with a type chosen by URL suffix. TRS requests are
 * additionally recorded in NetworkCheckLog and, when allowed, in EventReporter. postJson builds
 * the URL from a GRS base address and parses the reply.
 */
package unnamed;

import android.text.TextUtils;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.Map;
import java.util.regex.Pattern;

import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * 请求执行类
 *
 */
public class RequestExecutor {
    /**
     * Fixed per instance; reportFailure and isTopicUrl also match on its suffix.
     */
    private String url;

    /**
     * Posts request as JSON to path at the GRS base of grsKey for PushConfig's country and reads the
     * reply as type; null when there is no base, no reply or the reply does not parse.
     */
    static <T> T postJson(String grsKey, String path, Object request, Class<T> type) {
        String base = GrsClient.getInstance().getUrl(PushConfig.getInstance().getCountryCode(), grsKey);
        if (TextUtils.isEmpty(base)) {
            PushLogger.errorMessage(grsKey + " is empty, no request to " + path);
            return null;
        }
        // With a null header map, only the headers that HttpDefaults adds are sent.
        String reply = new RequestExecutor(base + path).request(JsonUtils.toJson(request), null);
        // An empty or null reply counts as failure, and parsing is skipped.
        return TextUtils.isEmpty(reply) ? null : JsonUtils.fromJson(reply, type);
    }

    public RequestExecutor(String url) {
        this.url = url;
    }

    private static final Pattern hostPattern = Pattern.compile("(\\w)(:\\d+)?/");

    private String executeHttps(String reqBody, Map<String, String> header) {
        Response response = null;
        // A null body is rejected before any client is built.
        if (reqBody == null) {
            return null;
        }
        try {
            PushLogger.forceInfoMessage("execute request by dnKeeper.");
            Request.Builder builder = new Request.Builder().url(url).post(
                    RequestBody
                            .create(MediaType.parse("application/json; charset=UTF-8"), reqBody));
            if (header != null) {
                builder.headers(Headers.of(header));
            }
            HttpDefaults.applyRequestDefaults(builder);
            // getAlternateClient may build the client on this call, so an IOException from loading
            // the certificate store also lands in the catch below.
            response = HttpClientFactory.getAlternateClient().newCall(builder.build())
                    .execute();
            // The body is read fully into a string inside the try, so the finally block can close
            // the response afterwards.
            return response.body().string();
        } catch (IOException e) {
            PushLogger.error("http execute encounter IOException", e);
            // Socket timeouts skip GrsCache.checkRefreshLimit; every other IOException calls it.
            if (!(e instanceof SocketTimeoutException)) {
                GrsCache.checkRefreshLimit();
            }
            reportFailure(url, e);
        } catch (Exception e) {
            PushLogger.error("http execute encounter unknown exception", e);
            reportFailure(url, e);
        } finally {
            IoUtils.closeQuietly(response);
            PushLogger.info("close dns https connection");
        }
        return null;
    }

    private boolean isTopicUrl(String checkUrl) {
        return checkUrl != null
                && (checkUrl
                .endsWith("/rest/appdata/v1/topic/subscribe") || checkUrl
                .endsWith("/rest/appdata/v1/topic/unsubscribe"));
    }

    private void reportFailure(String url, Throwable throwable) {
        // TRS failures also go to the network check log and, when EventReporter allows it, to the
        // event record.
        if (url != null && url.endsWith("/TRSServer/v4/TRSRequest")) {
            String errorInfo = ExceptionUtil.getErrorInfo(throwable);
            NetworkCheckLog.record(errorInfo);
            if (EventReporter.canRecordEvent(errorInfo)) {
                // Type 1 is the TRS request, as in reportRequestError.
                EventReporter.recordEvent(1, errorInfo);
            }
        }
        reportRequestError(url, throwable);
    }

    private void reportRequestError(String url, Throwable throwable) {
        if (TextUtils.isEmpty(url)) {
            return;
        }
        // Unknown URLs report type 0. For example, a URL ending in /rest/hwpush/v1/cancel reports
        // type 3 under exception id 109.
        int type = 0;
        if (url.endsWith("/TRSServer/v4/TRSRequest")) {
            type = 1;
        } else if (url.endsWith("/rest/hwpush/v1/apply")) {
            type = 2;
        } else if (url.endsWith("/rest/hwpush/v1/cancel")) {
            type = 3;
        } else if (url.endsWith("/rest/appdata/v1/topic/subscribe")) {
            type = 4;
        } else if (url.endsWith("/rest/appdata/v1/topic/unsubscribe")) {
            type = 5;
        }
        StatisticsReporter.reportException(
                109,
                throwable, true, String.valueOf(type));
    }

    /**
     * 使用本地DNS执行请求
     *
     * @param reqBody 请求内容
     * @param header 请求头
     * @return 请求结果
     */
    public String executeHttp(String reqBody, Map<String, String> header) {
        Response response = null;
        if (reqBody == null) {
            return null;
        }
        try {
            PushLogger.forceInfoMessage("execute request.");
            Request.Builder builder = new Request.Builder().url(
                    url).post(RequestBody.create(MediaType.parse("application/json; charset=UTF-8"),
                    reqBody));

            if (header != null) {
                builder.headers(Headers.of(header));
            }

            // 加入缺省请求头
            HttpDefaults.applyRequestDefaults(builder);

            // This is the local DNS path. The request is built as in executeHttps but sent through
            // getClient, and a failure here does not call GrsCache.
            response = HttpClientFactory.getClient().newCall(builder.build())
                    .execute();

            return response.body().string();
        } catch (IOException e) {
            PushLogger.error("http execute encounter IOException", e);
            reportFailure(url, e);
        } catch (Exception e) {
            PushLogger.error("http execute encounter unknown exception", e);
            reportFailure(url, e);
        } finally {
            IoUtils.closeQuietly(response);
            PushLogger.info("close https connection");
        }
        return null;
    }

    /**
     * 函数功能：先用本地DNS请求，失败时改用备用客户端请求
     *
     * @param reqBody 请求内容
     * @param header 请求头部
     * @return 响应报文内容
     */
    public String request(String reqBody, Map<String, String> header) {
        AppContext appContext = AppContext.getInstance();
        long currentTime = System.currentTimeMillis();
        int dnsFailCount = appContext.getDnsFailCount();
        long dnsFailTime = appContext.getDnsFailTime();
        // Hours from config become milliseconds: 24 hours gives 86400000 ms.
        long intervalTime = PushConfig.getInstance().getDnsRetryHours() * 3600000L;

        String result = null;
        long start = 0L;
        long end = 0L;
        // Local DNS is tried while fewer than three failures are recorded, or once the window
        // since the last failure has passed. For example, with 3 failures, the last at time T and
        // a 24-hour window, a call at T + 86400000 ms tries locally again and restarts the count
        // at 0.
        if (dnsFailCount < 3 || dnsFailTime + intervalTime <= currentTime) {
            if (dnsFailCount >= 3) {
                dnsFailCount = 0;
            }
            PushLogger.forceInfoMessage("start to request by local dns");
            start = System.currentTimeMillis();
            result = executeHttp(reqBody, header);
            end = System.currentTimeMillis();

            if (!TextUtils.isEmpty(result)) {
                PushLogger.forceInfoMessage("local dns request succeeded");
                appContext.resetDnsFail();
                return result;
            } else {
                PushLogger.errorMessage("local dns request failed");
                // Count and time are stored before falling through to the alternate client; after
                // a window reset, a failure here stores 1.
                appContext.setDnsFailCount(++dnsFailCount);
                appContext.setDnsFailTime(currentTime);
            }
        }
        // A topic subscribe or unsubscribe that spent over 10 s on local DNS returns that failed
        // result instead of trying again. start and end stay 0 when local DNS was skipped, so that
        // case goes to executeHttps.
        if (end - start > 10000 && isTopicUrl(url)) {
            PushLogger.forceWarnMessage("execute timeout");
            return result;
        }

        return executeHttps(reqBody, header);
    }
}
