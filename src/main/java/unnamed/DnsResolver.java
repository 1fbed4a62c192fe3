/*
 * Resolves hostnames from DnsCache and falls back to a dnKeeper batch query whose host comes from
 * GRS. A cache hit is returned at once, with a background refresh once the cache has expired. A
 * miss blocks on the query and then rereads the cache. The lazily created singleton loads the
 * stored cache in its constructor.
 */
package unnamed;

import android.text.TextUtils;

import java.io.IOException;
import java.net.InetAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class DnsResolver {
	private DnsResolver() {
		DnsCache.init();
	}

	/**
	 * Returns the host part of the GRS URL for key under the configured country, or null with a
	 * log when the URL is empty or not a valid URI.
	 */
	private String resolveConfigHost(String key) {
		String val = GrsClient.getInstance().getUrl(PushConfig.getInstance().getCountryCode(), key);
		String exceptionNote;
		if (!TextUtils.isEmpty(val)) {
			exceptionNote = "get domain name occur exception";
			try {
				URI uri = new URI(val);
				return uri.getHost();
			} catch (URISyntaxException e) {
				// 解析失败，在下方记录日志
			}
		} else {
			exceptionNote = "fail to get " + key;
		}
		PushLogger.error(exceptionNote);
		return null;
	}

	static class Holder {
		private static final DnsResolver INSTANCE = new DnsResolver();
	}

	public static DnsResolver getInstance() {
		return Holder.INSTANCE;
	}

	private void queryDnKeeper() {
		String dnKeeperHost = resolveConfigHost("dnKeeperUrl");
		if (TextUtils.isEmpty(dnKeeperHost)) {
			return;
		}

		String body = buildRequestBody();
		if (TextUtils.isEmpty(body)) {
			return;
		}

		Response response = null;
		String exceptionNote = "get ip list occur Exception";
		try {
			// 向dnKeeper发起请求查询ip列表。
			Request.Builder builder = new Request.Builder().url("https://" + dnKeeperHost +
				"/dnsbackup/batchQuery").post(RequestBody.create(MediaType.parse(
					"application/json; charset=UTF-8"), body));
			response = HttpClientFactory.getClient().newCall(builder.build()).execute();
			// Only a successful response replaces the cache; failures leave the old entries in
			// place.
			if (response.isSuccessful()) {
				PushLogger.forceDebug("query dnKeeper success");
				DnsCache.updateFromResponse(response.body().string());
			}
		} catch (IOException e) {
			exceptionNote = "get ip list occur IOException";
			PushLogger.error(exceptionNote, e);
		} catch (Exception e) {
			PushLogger.error(exceptionNote, e);
		} finally {
			// Closes the response whether or not the call succeeded or threw.
			IoUtils.closeQuietly(response);
			PushLogger.info("close dnKeeper connection");
		}
	}

	private String buildRequestBody() {
		List<String> domainNames = new ArrayList<>();
		// The trs host is always requested, while the token and topic hosts are requested only
		// with a country code. A host that cannot be resolved is added as null.
		domainNames.add(resolveConfigHost("trsUrl"));
		if (!TextUtils.isEmpty(PushConfig.getInstance().getCountryCode())) {
			domainNames.add(resolveConfigHost("tokenUrl"));
			domainNames.add(resolveConfigHost("topicUrl"));
		}
		DnKeeperRequest dnKeeperReq = new DnKeeperRequest(domainNames);
		return dnKeeperReq.toJson().toString();
	}

	private void refreshDnKeeper() {
		queryDnKeeper();
	}

	public List<InetAddress> lookupIp(String hostname) {
		List<InetAddress> inetAddresses = DnsCache.getIps(hostname);
		if (!inetAddresses.isEmpty()) {
			PushLogger.forceDebug("get ip from cache succeeded");
			if (DnsCache.isCacheExpired()) {
				AsyncTaskRunner.submit(this::refreshDnKeeper);
			}
		} else {
			PushLogger.forceDebug("get ip from dnKeeper");
			// Blocking network call on the caller's thread; the list can still be empty
			// afterwards.
			queryDnKeeper();
			inetAddresses = DnsCache.getIps(hostname);
		}
		return inetAddresses;
	}
}
