/*
 * Process-wide DNS cache of host-to-address lists, filled from dnKeeper responses and mirrored
 * into DnsConfigStore so that init can restore it after a restart. Each host maps to a '#'-joined
 * address string. The special key dnKeeperReqSuccessTime holds the time of the last successful
 * query, which drives expiry. All public methods are static and synchronized on the class, so they
 * share the map without interleaving.
 */
package unnamed;

import android.text.TextUtils;
import android.util.ArrayMap;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DnsCache {
	private static Map<String, Object> cache = new ArrayMap<>(4);

	public static synchronized void init() {
		PushLogger.forceDebug("init cache");
		cache.putAll(DnsConfigStore.getInstance().getAll());
	}

	public static synchronized List<InetAddress> getIps(String hostname) {
		if (!cache.containsKey(hostname)) {
			return Collections.emptyList();
		}
		String ips = (String) cache.get(hostname);
		if (TextUtils.isEmpty(ips)) {
			return Collections.emptyList();
		}

		String[] splitIps = ips.split("#");
		if (splitIps.length == 0) {
			return Collections.emptyList();
		}

		List<InetAddress> inetAddresses = new ArrayList<>(splitIps.length);
		for (String ip : splitIps) {
			try {
				// Entries that fail to convert are skipped, so the list can be shorter than the
				// stored string, or empty.
				inetAddresses.add(InetAddress.getByName(ip));
			} catch (UnknownHostException | SecurityException e) {
				PushLogger.error("convert address occur exception");
			}
		}

		return inetAddresses;
	}

	public static synchronized void updateFromResponse(String responseBody) {
		// Both stores are cleared and the success time is recorded before parsing, so a body with
		// no usable entries still leaves the cache empty but counted as fresh until it expires.
		DnsConfigStore.getInstance().clearAll();
		cache.clear();

		long currentTime = System.currentTimeMillis();
		DnsConfigStore.getInstance().setLastSuccessTime(currentTime);
		cache.put("dnKeeperReqSuccessTime", currentTime);

		try {
			JSONObject resJson = new JSONObject(responseBody);
			JSONArray responseDomainInfos = resJson.getJSONArray("responseDomainInfos");
			for (int i = 0; i < responseDomainInfos.length(); i++) {
				JSONObject rawJson = responseDomainInfos.getJSONObject(i);
				if (rawJson.getInt("atnCode") == 0) {
					String domainName = rawJson.getString("domainName");
					JSONArray addressList = rawJson.getJSONArray("addressList");
					String ipList = parseAddressList(addressList);
					DnsConfigStore.getInstance().put(domainName, ipList);
					cache.put(domainName, ipList);
				}
			}
		} catch (JSONException e) {
			PushLogger.error("parse body occur exception");
		}
	}

	/**
	 * Resolves a CNAME through the system resolver into the same '#'-terminated format; on failure
	 * it returns "" so the name adds nothing.
	 */
	private static String resolveCname(String cname) {
		try {
			InetAddress[] inetAddresses = InetAddress.getAllByName(cname);
			StringBuilder cnameIps = new StringBuilder(64);
			for (InetAddress inetAddress : inetAddresses) {
				cnameIps.append(inetAddress.getHostAddress()).append("#");
			}
			return cnameIps.toString();
		} catch (UnknownHostException | SecurityException e) {
			PushLogger.forceInfoMessage("deal cname occur exception");
			return "";
		}
	}

	private static String parseAddressList(JSONArray addressList) {
		StringBuilder ipList = new StringBuilder(64);
		try {
			for (int i = 0; i < addressList.length(); i++) {
				String type = ((JSONObject) addressList.get(i)).getString("type");
				String value = ((JSONObject) addressList.get(i)).getString("value");
				if (!TextUtils.isEmpty(value)) {
					if ("CNAME".equals(type)) {
						ipList.append(resolveCname(value));
					} else {
						ipList.append(value).append("#");
					}
				}
			}
		} catch (JSONException e) {
			PushLogger.error("parse address list occur exception");
		}
		return ipList.toString();
	}

	public static synchronized boolean isCacheExpired() {
		if (!cache.containsKey("dnKeeperReqSuccessTime")) {
			return true;
		}
		long now = System.currentTimeMillis();
		long lastSuccessTime = (long) cache.get("dnKeeperReqSuccessTime");
		// Example: with 24 cache hours and a success at time T, the cache expires once now passes
		// T + 86,400,000 ms.
		long expiredTime = lastSuccessTime + (PushConfig.getInstance().getDnsCacheHours() * 3600000L);
		if (expiredTime < now) {
			PushLogger.forceDebug("cache is expired");
			return true;
		}
		return false;
	}
}
