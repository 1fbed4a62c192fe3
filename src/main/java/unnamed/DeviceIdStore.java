package unnamed;

import android.text.TextUtils;

import java.lang.ref.WeakReference;

/**
 * The device id made once by DeviceIdFactory, kept as StringCipher ciphertext, with the source it
 * was made from (1 without an account, 2 with one) and its type (-1 until known).
 */
public class DeviceIdStore extends PushPreferences {
    private static WeakReference<DeviceIdStore> instanceRef = new WeakReference<>(new DeviceIdStore());

    private DeviceIdStore() {
        super("push_device_id");
    }

    public static synchronized DeviceIdStore getInstance() {
        DeviceIdStore current = instanceRef.get();
        if (current == null) {
            current = new DeviceIdStore();
            instanceRef = new WeakReference<>(current);
        }
        return current;
    }

    /**
     * The plain id; "" when none is stored or it cannot be decrypted.
     */
    public String getDeviceId() {
        String value = getEncryptedDeviceId();
        return TextUtils.isEmpty(value) ? "" : StringCipher.decryptText(value);
    }

    /**
     * The stored value as it is.
     */
    public String getEncryptedDeviceId() {
        return getStringOrEmpty("deviceId");
    }

    public void setDeviceId(String deviceId) {
        put("deviceId", StringCipher.encryptText(deviceId));
    }

    public int getDeviceIdSource() {
        return getInt("deviceIdSource", 0);
    }

    public void setDeviceIdSource(int source) {
        put("deviceIdSource", source);
    }

    public int getDeviceIdType() {
        return getInt("deviceIdType", -1);
    }

    public void setDeviceIdType(int type) {
        put("deviceIdType", type);
    }
}
