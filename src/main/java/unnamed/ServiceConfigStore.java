package unnamed;

import java.lang.ref.WeakReference;

/**
 * A preference file that the code only ever clears (on push reset or region switch); nothing in
 * the code writes or reads it.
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
