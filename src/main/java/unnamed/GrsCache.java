/*
 * In-memory copy of the last GRS response, mirrored into GrsPrefs so that loadFromPrefs can
 * restore it. URL lookups answer only when the requested country equals the stored serviceCountry,
 * so the cache serves one country at a time. checkRefreshLimit throttles remote refreshes with a
 * count kept in a 24-hour window held in static fields.
 */
package unnamed;

import android.text.TextUtils;
import android.util.ArrayMap;

import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class GrsCache {
	private static Map<String, String> cache = new ArrayMap<>(21);
	private static long lastRefreshTime = 0;
	private static int refreshCount = 0;

	public static String getBiUrlsJson(String countryCode) {
		if (!countryCode.equals(getCountryCode())) {
			return "";
		}
		JSONObject obj = new JSONObject();
		for (Map.Entry<String, String> item : cache.entrySet()) {
			// Only keys that parse to a non-zero int pass, such as the renamed storage entries
			// "-1" or "5"; names like CDN parse to 0 and are left out.
			if (IntUtils.parseInt(item.getKey(), 0) != 0) {
				try {
					obj.put(item.getKey(), item.getValue());
				} catch (JSONException e) {
					PushLogger.forceError(
						"assemble biUrls occur JSONException: ", e);
				}
			}
		}
		return obj.toString();
	}

	public static void updateFromResponse(GrsResponse response, String countryCode) {
		// A null or failed response leaves the current cache untouched.
		if (response == null || response.isFailed()) {
			PushLogger.error("request grs from server failed");
			return;
		}
		// Because the cache is cleared first, a JSONException partway leaves only the entries
		// written before it. serviceCountry is written near the end, so such a partial cache
		// answers no lookups.
		GrsPrefs.getInstance().clearAll();
		cache.clear();
		try {
			JSONObject jsonBody = response.getBody();
			String key = !TextUtils.isEmpty(countryCode) ?
				"com.huawei.hms.pushcore" : "com.huawei.cloud.hwpush";
			JSONObject coreObj = jsonBody.getJSONObject(key);
			Iterator<String> pushCoreIterator = coreObj.keys();
			while (pushCoreIterator.hasNext()) {
				String keyItem = pushCoreIterator.next();
				if (TextUtils.isEmpty(keyItem)) {
					continue;
				}
				String value = coreObj.getString(keyItem);
				if (keyItem.equals("storageDefault")) {
					keyItem = "-1";
				} else if (keyItem.startsWith("storage")) {
					// Drops the 7-character prefix: storage12 becomes 12, while storageDefault
					// becomes -1.
					keyItem = keyItem.substring(7);
				}
				GrsPrefs.getInstance().put(keyItem, value);
				cache.put(keyItem, value);
			}

			// 解析dnkeeper
			JSONObject dnkeeperObj = jsonBody.getJSONObject("com.huawei.dnkeeper");
			String dnkeeperValue = dnkeeperObj.getString("ROOT");
			GrsPrefs.getInstance().put("dnKeeperUrl", dnkeeperValue);
			cache.put("dnKeeperUrl", dnkeeperValue);

			// 解析tsmsCredential
			JSONObject tsmsCredentialObj = jsonBody.getJSONObject(TsmsServiceInfo.getServiceName());
			String tsmsCredentialRoot = tsmsCredentialObj.getString("ROOT");
			GrsPrefs.getInstance().put("tsmsCredentialUrl", tsmsCredentialRoot);
			cache.put("tsmsCredentialUrl", tsmsCredentialRoot);

			String cdnRoot = tsmsCredentialObj.getString("CDN");
			GrsPrefs.getInstance().put("CDN", cdnRoot);
			cache.put("CDN", cdnRoot);

			GrsPrefs.getInstance().put("serviceCountry", countryCode);
			cache.put("serviceCountry", countryCode);

			// 解析过期时间（毫秒）
			GrsPrefs.getInstance().put(
				"expireTime", response.getExpireTime());
			cache.put("expireTime", response.getExpireTime());
		} catch (JSONException e) {
			PushLogger.errorMessage("parse url occur JSONException");
		}
	}

	public static void loadFromPrefs() {
		PushLogger.forceDebug("init grs cache from sp");
		cache.putAll((Map<? extends String, ? extends String>) (Map) GrsPrefs.getInstance().getAll());
	}

	public static boolean isExpired() {
		long nowTime = System.currentTimeMillis();
		long expireTime = IntUtils.parseLong(
			cache.get("expireTime"), 0L);
		// True once less than one hour of validity remains, or when expireTime is missing or
		// unparsable and reads as 0.
		return (expireTime < nowTime) ||
			(expireTime < nowTime + 3600000L);
	}

	public static void checkRefreshLimit() {
		long nowTime = System.currentTimeMillis();
		// Example with a limit of 3: after three successful refreshes within 24 hours, further
		// calls in that window are skipped; failed queries do not count.
		if (refreshCount >= PushConfig.getInstance().getGrsQueryLimit() &&
			Math.abs(lastRefreshTime - nowTime) <=
			86400000L) {
			PushLogger.forceWarnMessage("escape beyond limits");
			return;
		}
		// Upper-cased and null mapped to "" as GrsClient does, so the refreshed entries match its
		// lookups.
		String countryCode = PushConfig.getInstance().getCountryCode();
		boolean isRefresh = GrsQueryManager.queryGrsLimited(
			countryCode == null ? "" : countryCode.toUpperCase(Locale.ENGLISH));
		if (!isRefresh) {
			return;
		}
		// A success more than 24 hours after the window start opens a new window with count 1;
		// Math.abs also covers a clock set backwards.
		if (Math.abs(lastRefreshTime - nowTime)
			> 86400000L) {
			refreshCount = 1;
			lastRefreshTime = nowTime;
		} else {
			refreshCount++;
		}
	}

	public static String getCachedUrl(String countryCode, String key) {
		// Returns "" for another country, and null when the key is absent for the cached one.
		if (countryCode.equals(getCountryCode())) {
			return cache.get(key);
		}
		return "";
	}

	public static String getCountryCode() {
		return cache.get("serviceCountry");
	}
}
