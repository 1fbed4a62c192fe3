package unnamed;

import java.lang.ref.WeakReference;

/**
 * The packages whose startup the system's multi-task manager forbids, kept in the
 * "startup_forbid_list" preferences as package name to 0. AppStartupProcessor rewrites it whole;
 * the message paths read it before they start an app.
 */
public class ForbidListStore extends PushPreferences {
    private static WeakReference<ForbidListStore> instanceRef = new WeakReference<>(new ForbidListStore());

    private ForbidListStore() {
        super("startup_forbid_list");
    }

    public static synchronized ForbidListStore getInstance() {
        ForbidListStore current = instanceRef.get();
        if (current == null) {
            current = new ForbidListStore();
            instanceRef = new WeakReference<>(current);
        }
        return current;
    }

    /**
     * True when the package is in the stored list; an empty list forbids nothing.
     */
    public boolean isAssocStartupDisabled(String packageName) {
        return packageName != null && containsKey(packageName);
    }
}
