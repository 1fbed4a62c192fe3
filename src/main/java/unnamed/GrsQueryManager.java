/*
 * Runs rate-limited GRS queries. queryGrsAsync hands a GrsQueryTask to AsyncTaskRunner, and the
 * task calls queryGrsLimited, which fetches from GRS and stores the result in GrsCache. The check
 * and the fetch run under one class lock, so concurrent queries run one at a time.
 */
package unnamed;

import android.content.Context;

import com.huawei.android.pushagent.PushService;

public class GrsQueryManager {
    private static long lastQueryTime; // 最后一次的查询时间

    /**
     * 限频控在一段时间内的次数。
     * 
     * @param countryCode 当前国家信息
     * @return true表示允许查询GRS，false表示不允许查询GRS。
     */
    public static synchronized boolean queryGrsLimited(String countryCode) {
        Context context = PushService.getAppContext();
        if (!PushUtils.isOobeCompleteOrAgreed(context, "")) {
            return false;
        }

        long now = System.currentTimeMillis();
        String currentCountryCode = GrsCache.getCountryCode();
        // 5 分钟内国家码未变化时不重复查询
        if (now < lastQueryTime + 300000L && countryCode.equals(currentCountryCode)) {
            PushLogger.forceWarnMessage("GRS query limited.");
            return false;
        }

        // Set before the request, so a failed request still starts the five-minute window.
        lastQueryTime = now;

        GrsRequest fetcher = new GrsRequest(countryCode);
        GrsResponse response = fetcher.queryGrs();
        // response is null when every URL failed; it is still passed to GrsCache, and true is
        // returned.
        GrsCache.updateFromResponse(response, countryCode);

        return true;
    }

    /**
     * 异步方式地从GRS服务中查询网址和地区码信息。
     * 
     * @param countryCode 当前国家信息
     */
    public static void queryGrsAsync(String countryCode) {
        AsyncTaskRunner.execute(new GrsQueryTask(countryCode));
    }
}
