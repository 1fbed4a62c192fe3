/*
 * Keeps integer switch values per package-and-user key in memory and mirrors each change into the
 * "app_notify_switch" preference file, so unsent values survive a restart. drainChanges hands the
 * values off and wipes both copies. The cache is loaded from the file once, at construction, and
 * the backing preferences object is held weakly and recreated on demand.
 */
package unnamed;

import android.util.ArrayMap;

import java.lang.ref.WeakReference;

public class AppSwitchCache extends SwitchCacheBase {
    private static WeakReference<PushPreferences> cacheRef = new WeakReference<>(new PushPreferences("app_notify_switch"));

    private static AppSwitchCache INSTANCE = new AppSwitchCache();

    private AppSwitchCache() {
        super(4);
        PushPreferences pref = getPreferences();
        this.cache.putAll(pref.getAll());
    }

    public static AppSwitchCache getInstance() {
        return INSTANCE;
    }

    private static synchronized PushPreferences getPreferences() {
        PushPreferences current = cacheRef.get();
        if (current == null) {
            current = new PushPreferences("app_notify_switch");
            cacheRef = new WeakReference<>(current);
        }
        return current;
    }

    public synchronized int getAppSwitchValue(String pkgAndUserId) {
        return getInt(pkgAndUserId, 0);
    }

    public synchronized void removeAppSwitch(String pkgAndUserId) {
        if (!this.cache.containsKey(pkgAndUserId)) {
            return;
        }
        this.cache.remove(pkgAndUserId);
        PushPreferences pref = getPreferences();
        pref.removeKey(pkgAndUserId);
    }

    public synchronized ArrayMap<String, Object> drainChanges() {
        if (this.cache.isEmpty()) {
            // When the cache is empty, the live cache map itself is returned instead of a copy,
            // and nothing is cleared.
            return this.cache;
        }
        // The copy is taken before clear, so the caller keeps the values while the cache and the
        // file both start empty.
        ArrayMap<String, Object> result = new ArrayMap<>(this.cache.size());
        result.putAll(this.cache);
        this.cache.clear();
        PushPreferences pref = getPreferences();
        pref.clearAll();
        return result;
    }

    public synchronized void putAppSwitchValue(String pkg, int value) {
        // Writing the same value again is skipped, so neither the cache nor the preference file is
        // touched.
        int cur = getAppSwitchValue(pkg);
        if (cur == value) {
            return;
        }
        this.cache.put(pkg, value);
        PushPreferences pref = getPreferences();
        pref.put(pkg, value);
    }
}
