package unnamed;

import java.lang.ref.WeakReference;

/**
 * A preference file that is cleared on push reset and on region switch.
 */
public class LocalStore extends PushPreferences {
    private static WeakReference<LocalStore> instanceRef = new WeakReference<>(new LocalStore());

    private LocalStore() {
        super("local_store");
    }

    public static synchronized LocalStore getInstance() {
        LocalStore current = instanceRef.get();
        if (current == null) {
            current = new LocalStore();
            instanceRef = new WeakReference<>(current);
        }
        return current;
    }
}
