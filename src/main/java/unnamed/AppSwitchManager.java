/*
 * Tracks a per package-and-user boolean flag in memory and in the "push_notify_switch" preference
 * file. A write only ever stores true; turning a key off deletes its entry instead of storing
 * false. The cache is loaded once at construction, and each write opens a fresh preferences
 * object. isPackageSwitchOn builds the key with PushUtils.appendUserId, which is the key form the
 * other methods expect.
 */
package unnamed;

import android.text.TextUtils;
import android.util.ArrayMap;

import java.util.Collections;
import java.util.Map;

public class AppSwitchManager extends SwitchCacheBase {
    private static AppSwitchManager INSTANCE = new AppSwitchManager();

    private AppSwitchManager() {
        super(0);
        PushPreferences pref = new PushPreferences("push_notify_switch");
        this.cache.putAll(pref.getAll());
    }

    public static AppSwitchManager getInstance() {
        return INSTANCE;
    }

    public void removeAppSwitch(String pkgAndUserId) {
        if (this.cache.containsKey(pkgAndUserId)) {
            this.cache.remove(pkgAndUserId);
            new PushPreferences("push_notify_switch").removeKey(pkgAndUserId);
        }
    }

    public boolean isSwitchOn(String pkgAndUserId) {
        // A missing key reads as false, the same as a key that was switched off and removed.
        return getBoolean(pkgAndUserId, false);
    }

    public void setAppSwitch(String pkgAndUserId, boolean on) {
        // An empty key is ignored in both directions.
        if (TextUtils.isEmpty(pkgAndUserId)) {
            return;
        }
        if (on) {
            this.cache.put(pkgAndUserId, true);
            new PushPreferences("push_notify_switch").put(pkgAndUserId, true);
        } else if (this.cache.containsKey(pkgAndUserId)) {
            this.cache.remove(pkgAndUserId);
            new PushPreferences("push_notify_switch").removeKey(pkgAndUserId);
        }
    }

    public Map<String, Object> getAll() {
        if (this.cache.isEmpty()) {
            return Collections.emptyMap();
        }
        // Returns a copy, so callers cannot change the cache through it.
        return new ArrayMap<>(this.cache);
    }

    public boolean isPackageSwitchOn(String packageName, int userId) {
        return isSwitchOn(PushUtils.appendUserId(packageName, userId));
    }
}
