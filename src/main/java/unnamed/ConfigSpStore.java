package unnamed;

import java.lang.ref.WeakReference;

/**
 * A preference file that is cleared on push reset and on region switch.
 */
public class ConfigSpStore extends PushPreferences {
    private static WeakReference<ConfigSpStore> instanceRef = new WeakReference<>(new ConfigSpStore());

    private ConfigSpStore() {
        super("config_sp");
    }

    public static synchronized ConfigSpStore getInstance() {
        ConfigSpStore current = instanceRef.get();
        if (current == null) {
            current = new ConfigSpStore();
            instanceRef = new WeakReference<>(current);
        }
        return current;
    }
}
