package unnamed;

import java.lang.ref.WeakReference;

/**
 * A preference file that is cleared on push reset and on region switch.
 */
public class LocalConfigPreferences extends PushPreferences {
    private static WeakReference<LocalConfigPreferences> instanceRef = new WeakReference<>(new LocalConfigPreferences());

    private LocalConfigPreferences() {
        super("local_config");
    }

    public static synchronized LocalConfigPreferences getInstance() {
        LocalConfigPreferences current = instanceRef.get();
        if (current == null) {
            current = new LocalConfigPreferences();
            instanceRef = new WeakReference<>(current);
        }
        return current;
    }
}
