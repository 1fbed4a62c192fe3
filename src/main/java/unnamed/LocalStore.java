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
        if (instanceRef.get() == null) {
            instanceRef = new WeakReference<>(new LocalStore());
        }
        return instanceRef.get();
    }
}
