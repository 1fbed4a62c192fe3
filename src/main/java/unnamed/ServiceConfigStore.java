package unnamed;

import java.lang.ref.WeakReference;

/**
 * A preference file that is cleared on push reset and on region switch.
 */
public class ServiceConfigStore extends PushPreferences {
    private static WeakReference<ServiceConfigStore> instanceRef = new WeakReference<>(new ServiceConfigStore());

    private ServiceConfigStore() {
        super("service_config");
    }

    public static synchronized ServiceConfigStore getInstance() {
        if (instanceRef.get() == null) {
            instanceRef = new WeakReference<>(new ServiceConfigStore());
        }
        return instanceRef.get();
    }
}
