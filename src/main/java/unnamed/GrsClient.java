/*
 * Public entry to GRS URLs. The lazily created singleton loads GrsCache from storage, and country
 * codes are upper-cased with the English locale. biUrls come from the cache or the bundled local
 * config, while other keys go through GrsUrlProvider.
 */
package unnamed;

import android.text.TextUtils;

import java.util.Locale;

/**
 * GRS对外暴露的接口类
 */
public final class GrsClient {
	static class Holder {
		static final GrsClient INSTANCE = new GrsClient();
	}

	public static GrsClient getInstance() {
		return GrsClient.Holder.INSTANCE;
	}

	private GrsClient() {
		GrsCache.loadFromPrefs();
	}

	public String getBiUrls(String countryCode) {
		if (TextUtils.isEmpty(countryCode)) {
			PushLogger.errorMessage("input param country code is empty.");
			return "";
		}
		if (PushLogger.isDebugEnabled()) {
			PushLogger.forceDebug(
				"start to get biUrls, country is " + countryCode);
		}
		countryCode = countryCode.toUpperCase(Locale.ENGLISH);
		String urls = GrsCache.getBiUrlsJson(countryCode);
		// A country match with no numeric entries gives "{}", which is returned without the local
		// fallback.
		if (!TextUtils.isEmpty(urls)) {
			PushLogger.forceDebug("get url from cache success.");
			return urls;
		} else {
			return GrsLocalConfig.getInstance().getUrl(countryCode, "biUrls");
		}
	}

	/**
	 * 获取GRS的接口地址
	 * @param key 地址对应的key
	 * @param countryCode 国家码
	 * @return URL
	 */
	public String getUrl(String countryCode, String key) {
		if (PushLogger.isDebugEnabled()) {
			PushLogger.forceDebug(
				"start to get " + key + ", country is " + countryCode);
		}
		// Null becomes "" so that downstream equals calls never see null.
		return GrsUrlProvider.getUrl(countryCode == null ?
			"" : countryCode.toUpperCase(Locale.ENGLISH), key);
	}
}
