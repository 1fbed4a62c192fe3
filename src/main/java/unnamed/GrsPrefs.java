/*
 * Preference store holding GRS results for GrsCache; the singleton sits behind a weak reference
 * and is recreated after collection.
 */
package unnamed;

import java.lang.ref.WeakReference;

/**
 * GRS请求返回内容的存储类
 */
public class GrsPrefs extends PushPreferences {
	private static WeakReference<GrsPrefs> instance =
		new WeakReference<>(new GrsPrefs());

	private GrsPrefs() {
		super("share_pre_grs_conf");
	}

	public static synchronized GrsPrefs getInstance() {
		GrsPrefs current = instance.get();
		if (current == null) {
			current = new GrsPrefs();
			instance = new WeakReference<>(current);
		}
		return current;
	}

	public String getTrsUrl() {
		// Returns "" when no trsUrl is stored.
		return getString("trsUrl", "");
	}
}
