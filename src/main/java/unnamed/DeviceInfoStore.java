package unnamed;

import com.huawei.android.pushagent.PushService;

import java.lang.ref.WeakReference;

/**
 * The device info that the server asks for with a client-info command of type 2: the device part
 * of token requests (DeviceInfo), read from the stores it is made of. The "device_info"
 * preferences keep nothing of their own.
 */
public class DeviceInfoStore extends PushPreferences {
    private static WeakReference<DeviceInfoStore> instanceRef = new WeakReference<>(new DeviceInfoStore());

    private DeviceInfoStore() {
        super("device_info");
    }

    public static synchronized DeviceInfoStore getInstance() {
        DeviceInfoStore current = instanceRef.get();
        if (current == null) {
            current = new DeviceInfoStore();
            instanceRef = new WeakReference<>(current);
        }
        return current;
    }

    @Override
    public String getValue() {
        return JsonUtils.toJson(new DeviceInfo(PushService.getAppContext()));
    }
}
