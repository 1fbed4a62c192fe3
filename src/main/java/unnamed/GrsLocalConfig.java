/*
 * Fallback GRS source that reads the bundled route config asset and keeps the URLs of one country
 * at a time. getUrl reparses the asset whenever the requested country differs from the stored
 * serviceCountry. It maps the country to a region and copies that region's entries with the same
 * key renaming as GrsCache. serviceCountry is written last, so a parse that fails midway leaves no
 * country match and lookups return "".
 */
package unnamed;

import android.text.TextUtils;
import android.util.ArrayMap;

import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * GRS本地配置，缓存及远端均获取不到地址时使用
 */
public class GrsLocalConfig {
	/**
	 * Volatile for the double-checked locking in getInstance.
	 */
	private static volatile GrsLocalConfig instance = null;

	private Map<String, String> cache = new ArrayMap<>(21);

	/**
	 * Example: groups [{id:"R1",countriesOrAreas:["DE","FR"]}] with FR return R1. Non-object
	 * groups and groups without a country list are skipped, and no match returns "".
	 */
	private String findRegion(String countryCode, JSONArray countryArray) {
		for (int i = 0; i < countryArray.length(); i++) {
			JSONObject regionConfig = countryArray.optJSONObject(i);
			if (regionConfig == null) {
				continue;
			}
			JSONArray countryOrAreas = regionConfig.optJSONArray(
				"countriesOrAreas");
			if (countryOrAreas == null) {
				continue;
			}
			for (int inner = 0; inner < countryOrAreas.length(); inner++) {
				if (countryCode.equals(countryOrAreas.optString(inner))) {
					return regionConfig.optString("id");
				}
			}
		}
		return "";
	}

	private void parseRegionUrls(String region, JSONArray pushArray) throws JSONException {
		// Every element holding the region contributes entries, with later ones overwriting
		// earlier keys; a non-object element throws and aborts the whole parse.
		for (int i = 0; i < pushArray.length(); ++i) {
			JSONObject pushConfig = pushArray.getJSONObject(i);

			if (!pushConfig.has(region)) {
				continue;
			}

			JSONObject urlsObj = pushConfig.getJSONObject(region);
			Iterator<String> regionIterator = urlsObj.keys();
			while (regionIterator.hasNext()) {
				String regionItem = regionIterator.next();
				if (TextUtils.isEmpty(regionItem)) {
					continue;
				}
				String urlItem = urlsObj.getString(regionItem);

				if (regionItem.equals("storageDefault")) {
					regionItem = "-1";
				} else if (regionItem.startsWith("storage")) {
					regionItem = regionItem.substring(7);
				}
				cache.put(regionItem, urlItem);
			}
		}
	}

	private String buildBiUrlsJson() {
		JSONObject obj = new JSONObject();
		for (Map.Entry<String, String> item : cache.entrySet()) {
			if (IntUtils.parseInt(item.getKey(), 0) != 0) {
				try {
					obj.put(item.getKey(), item.getValue());
				} catch (JSONException e) {
					PushLogger.forceError(
						"parse biUrl occur JSONException: ", e);
				}
			}
		}
		return obj.toString();
	}

	public static GrsLocalConfig getInstance() {
		if (instance == null) {
			synchronized (GrsLocalConfig.class) {
				if (instance == null) {
					instance = new GrsLocalConfig();
				}
			}
		}
		return instance;
	}

	/**
	 * Takes only the first element holding the region; a missing tsmsCredentialUrl or CDN throws.
	 */
	private void parseCredentialUrls(String region, JSONArray tsmsArray) throws JSONException {
		for (int i = 0; i < tsmsArray.length(); ++i) {
			JSONObject pushConfig = tsmsArray.getJSONObject(i);

			if (!pushConfig.has(region)) {
				continue;
			}

			JSONObject urlsObj =  pushConfig.getJSONObject(region);
			String value = urlsObj.getString("tsmsCredentialUrl");
			cache.put("tsmsCredentialUrl", value);

			String cdnRoot = urlsObj.getString("CDN");
			cache.put("CDN", cdnRoot);
			return;
		}
	}

	private void loadFromContent(String countryCode, String jsonContent) {
		// Empty content leaves the previous country's entries in place, so the caller's recheck
		// fails and it returns "".
		if (TextUtils.isEmpty(jsonContent)) {
			PushLogger.forceWarnMessage(
				"load local config content is null.");
			return;
		}

		parseConfig(countryCode, jsonContent);
	}

	private void parseConfig(String countryCode, String jsonContent) {
		// Clears first so that entries of the previous country never mix with the new one.
		cache.clear();

		try {
			JSONObject jsonBody = new JSONObject(jsonContent);

			// 解析dnkeeper
			JSONObject dnkeeperObj = jsonBody.getJSONObject("com.huawei.dnkeeper");
			JSONObject dnkeeperUnknownObj =
				dnkeeperObj.getJSONObject("UNKNOWN");
			String dnKeeperRoot = dnkeeperUnknownObj.optString("ROOT");
			cache.put("dnKeeperUrl", dnKeeperRoot);

			// Without a country, only the default trs root is kept, and serviceCountry becomes
			// that empty code so later empty-code lookups hit the cache.
			if (TextUtils.isEmpty(countryCode)) {
				JSONObject hwpushObj =
					jsonBody.getJSONObject("com.huawei.cloud.hwpush");
				JSONObject hwpushUnknownObj =
					hwpushObj.getJSONObject("UNKNOWN");
				String trsRoot = hwpushUnknownObj.optString("ROOT");
				cache.put("trsUrl", trsRoot);
				cache.put("serviceCountry", countryCode);
				return;
			}
			PushLogger.forceDebug("parse local config by country code.");

			String region = findRegion(
				countryCode, jsonBody.getJSONArray("countryOrAreaGroups"));
			// An unknown country returns before serviceCountry is set, so each later call for it
			// reparses the asset.
			if (TextUtils.isEmpty(region)) {
				PushLogger.error(
					"get region empty, this country code not in any of the regions.");
				return;
			}
			parseRegionUrls(region, jsonBody.getJSONArray("com.huawei.hms.pushcore"));
			parseCredentialUrls(region, jsonBody.getJSONArray(TsmsServiceInfo.getServiceName()));
			cache.put("serviceCountry", countryCode);
		} catch (JSONException e) {
			PushLogger.error("parse local config occur json exception");
		}
	}

	/**
	 * 获取GRS的接口地址
	 * @param key 地址对应的key
	 * @return URL
	 */
	public String getUrl(String countryCode, String key) {
		PushLogger.forceInfoMessage("get url from local cfg json.");
		String ret = "";
		if (countryCode.equals(cache.get("serviceCountry"))) {
			// biUrls is assembled from the numeric keys; any other key can return null when
			// absent.
			if ("biUrls".equals(key)) {
				return buildBiUrlsJson();
			}
			return cache.get(key);
		} else {
			loadFromContent(countryCode, ResourceConfig.readConfigFile(
				"assets/grs_sdk_global_route_config.json"));
			if (countryCode.equals(cache.get("serviceCountry"))) {
				if ("biUrls".equals(key)) {
					return buildBiUrlsJson();
				}
				return cache.get(key);
			}
		}
		return ret;
	}
}
