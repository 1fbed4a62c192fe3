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
        ServiceConfigStore current = instanceRef.get();
        if (current == null) {
            current = new ServiceConfigStore();
            instanceRef = new WeakReference<>(current);
        }
        return current;
    }
}
