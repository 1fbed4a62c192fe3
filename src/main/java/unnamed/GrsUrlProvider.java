/*
 * Resolves a GRS URL from the cache, then a limited remote query, then the bundled local config.
 * Static synchronization serializes callers, including during the blocking remote query.
 */
package unnamed;

import android.text.TextUtils;

class GrsUrlProvider {
	public static synchronized String getUrl(String countryCode, String key) {
		String url = GrsCache.getCachedUrl(countryCode, key);
		if (!TextUtils.isEmpty(url)) {
			PushLogger.forceDebug("get url from cache success.");
			if (GrsCache.isExpired()) {
				PushLogger.forceDebug("asynchronous update cache.");
				// A stale hit is still returned while the refresh runs asynchronously.
				GrsQueryManager.queryGrsAsync(countryCode);
			}
			return url;
		} else {
			GrsQueryManager.queryGrsLimited(countryCode);
			url = GrsCache.getCachedUrl(countryCode, key);
			if (!TextUtils.isEmpty(url)) {
				PushLogger.forceDebug("get url from remote success.");
				return url;
			} else {
				return GrsLocalConfig.getInstance().getUrl(countryCode, key);
			}
		}
	}
}
