/*
 * Queries the GRS server over HTTP. loadServerBean parses the bundled config into base URLs and a
 * query endpoint. buildUrls turns each base URL into a full query URL, and queryGrs tries these in
 * order with the shared OkHttp client, returning the first 200 response as a GrsResponse.
 * Configuration problems and failed requests come back as null, not as exceptions.
 */
package unnamed;

import android.text.TextUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GrsRequest {
    /** 代表提供给 GRS 的 countryCode 数据 */
    private String countryCode;

    public GrsRequest(String countryCode) {
        this.countryCode = countryCode;
    }

    /**
     * 根据 countryCode，构造对应的 GRS 查询 URL 列表。
     * 
     * @return GRS 查询 URL 列表，配置缺失或地址数量非法时返回空列表
     */
    private List<String> buildUrls() {
        GrsServerBean grsServerBean = loadServerBean();
        if (grsServerBean == null) {
            return Collections.emptyList();
        }

        List<String> baseUrls = grsServerBean.getBaseUrls();
        int count = baseUrls.size();
        // Only 1 to 10 base URLs are accepted; any other count yields an empty list, which makes
        // queryGrs return null.
        if (count > 10 || count <= 0) {
            PushLogger.errorMessage("grs_base_url's count is larger than MAX value " + 10);
            return Collections.emptyList();
        }

        String urlEndpoint = grsServerBean.getQueryEndpoint();
        List<String> urls = new ArrayList<>(count);
        StringBuilder builder = new StringBuilder(128);
        for (String baseUrl : baseUrls) {
            builder.setLength(0); // 每次循环都要清空
            // For base B, endpoint format E and country C, this builds B + format(E, "hwpush") +
            // "?country_source=APP" + "&ser_country=C", with the last part left out when C is
            // empty.
            builder.append(baseUrl).append(String.format(Locale.ENGLISH, urlEndpoint, "hwpush")).append("?");
            builder.append("country_source=APP");
            if (!TextUtils.isEmpty(countryCode)) {
                builder.append("&").append("ser_country=").append(countryCode);
            }
            urls.add(builder.toString());
        }
        return urls;
    }

    /**
     * 读取 SDK 内置的"grs_sdk_server_config.json"文件格式化为 grsServerBean 对象
     * 
     * @return GRS 服务器配置，配置不存在、为空或解析失败时返回 null
     */
    private GrsServerBean loadServerBean() {
        String serverConfig = GrsConfigLoader.readServerConfig();
        // A missing or empty config gives null, so buildUrls returns an empty list.
        if (TextUtils.isEmpty(serverConfig)) {
            PushLogger.errorMessage("grs *** s***er co***g j**n not exists");
            return null;
        }
        try {
            // A missing grs_server, grs_base_url or grs_query_endpoint key throws JSONException
            // and leads to null.
            JSONObject json = new JSONObject(serverConfig).getJSONObject("grs_server");
            JSONArray baseUrlArr = json.getJSONArray("grs_base_url"); // grs_base_url对应一组服务器，最多10条
            int count = baseUrlArr.length();
            // An empty array returns null here, so buildUrls never receives a bean with zero base
            // URLs.
            if (count == 0) {
                return null;
            }
            List<String> baseUrls = new ArrayList<>(count);
            for (int i = 0; i < baseUrlArr.length(); i++) {
                String baseUrl = baseUrlArr.getString(i);
                baseUrls.add(baseUrl);
            }
            GrsServerBean grsServerBean = new GrsServerBean();
            grsServerBean.setBaseUrls(baseUrls);
            grsServerBean.setQueryEndpoint(json.getString("grs_query_endpoint"));
            return grsServerBean;
        } catch (JSONException e) {
            PushLogger.forceWarnMessage("getGrsServerBean catch JSONException");
        }
        return null;
    }

    /**
     * 依次请求各个 GRS 地址，返回第一个 HTTP 200 的响应。
     * 
     * @return GRS 响应，全部地址都失败时返回 null
     */
    public GrsResponse queryGrs() {
        List<String> urls = buildUrls();
        if (urls.isEmpty()) {
            return null;
        }

        // Failover in list order: a non-200 status or any exception moves on to the next URL.
        for (String url : urls) {
            Request request = null;
            Response response = null;

            try {
                request = new Request.Builder().url(url).get().build();
                response = HttpClientFactory.getClient().newCall(request).execute();
                // The continue still passes through finally, so a rejected response is closed
                // before the next attempt.
                if (response.code() != 200) {
                    PushLogger.forceWarnMessage("http status code " + response.code());
                    continue;
                }
                PushLogger.forceInfoMessage("query grs success");
                // An empty array stands in for a missing body, so GrsResponse never gets null
                // bytes.
                byte[] resultBytes = new byte[0];
                if (response.body() != null) {
                    // The body is read in full here, before finally closes the response.
                    resultBytes = response.body().bytes();
                }
                Map<String, List<String>> headers = response.headers().toMultimap();
                return new GrsResponse(response.code(), headers, resultBytes);
            } catch (IOException e) {
                PushLogger.error("http execute encounter IOException:", e);
            } catch (Exception e) {
                PushLogger.error("http execute encounter unknown exception:", e);
            } finally {
                // Runs on every path, including the success return; response is still null if
                // execute threw.
                IoUtils.closeQuietly(response);
                PushLogger.info("close grs connection.");
            }
        }
        return null;
    }
}
