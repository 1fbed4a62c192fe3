package unnamed;

import java.lang.ref.WeakReference;

/**
 * The device info that the server asks for with a client-info command of type 2. Kept in the
 * "device_info" preferences; empty until stored.
 */
public class DeviceInfoStore extends PushPreferences {
    private static WeakReference<DeviceInfoStore> instanceRef = new WeakReference<>(new DeviceInfoStore());

    private DeviceInfoStore() {
        super("device_info");
    }

    public static synchronized DeviceInfoStore getInstance() {
        if (instanceRef.get() == null) {
            instanceRef = new WeakReference<>(new DeviceInfoStore());
        }
        return instanceRef.get();
    }

    public String getValue() {
        return getString("value", "");
    }
}
