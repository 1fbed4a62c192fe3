/*
 * Preference store named DnsConfig that persists DnsCache entries; the singleton sits behind a
 * weak reference and is recreated when collected.
 */
package unnamed;

import java.lang.ref.WeakReference;

/**
 * 封装DnsConfig属性的存储类
 */
public class DnsConfigStore extends PushPreferences {
	private static WeakReference<DnsConfigStore> instance =
		new WeakReference<>(new DnsConfigStore());

	private DnsConfigStore() {
		super("DnsConfig");
	}

	public static synchronized DnsConfigStore getInstance() {
		DnsConfigStore current = instance.get();
		if (current == null) {
			current = new DnsConfigStore();
			instance = new WeakReference<>(current);
		}
		return current;
	}

	public void setLastSuccessTime(long time) {
		// Uses the same key that DnsCache.isCacheExpired reads, so init restores the cache's
		// freshness.
		put("dnKeeperReqSuccessTime", time);
	}
}
