package unnamed;

import java.lang.ref.WeakReference;

/**
 * A preference file that the code only ever clears (on push reset or region switch); nothing in
 * the code writes or reads it.
 */
public class ConfigSpStore extends PushPreferences {
    private static WeakReference<ConfigSpStore> instanceRef = new WeakReference<>(new ConfigSpStore());

    private ConfigSpStore() {
        super("config_sp");
    }

    public static synchronized ConfigSpStore getInstance() {
        if (instanceRef.get() == null) {
            instanceRef = new WeakReference<>(new ConfigSpStore());
        }
        return instanceRef.get();
    }
}
