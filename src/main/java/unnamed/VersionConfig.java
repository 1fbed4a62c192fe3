/*
 * Keeps the current and previous version numbers in the version_config preferences, and both read
 * 0 when unset.
 */
package unnamed;

import java.lang.ref.WeakReference;

public class VersionConfig extends PushPreferences {
    private static WeakReference<VersionConfig> instance = new WeakReference<>(new VersionConfig());

    private VersionConfig() {
        super("version_config");
    }

    public static synchronized VersionConfig getInstance() {
        VersionConfig current = instance.get();
        // The instance is held weakly, so once it is collected a fresh one is built and cached;
        // synchronized keeps two callers from building separate ones.
        if (current == null) {
            current = new VersionConfig();
            instance = new WeakReference<>(current);
        }
        return current;
    }

    public void setCurrentVersion(int version) {
        put("current_ver", version);
    }

    public void setPreviousVersion(int version) {
        put("previous_ver", version);
    }

    public int getCurrentVersion() {
        return getInt("current_ver", 0);
    }

    public int getPreviousVersion() {
        return getInt("previous_ver", 0);
    }
}
