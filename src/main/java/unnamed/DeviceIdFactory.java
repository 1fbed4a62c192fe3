package unnamed;

import android.content.Context;
import android.provider.Settings;
import android.text.TextUtils;

/**
 * Builds the device id from what plain Android offers. SecretMigrator accepts only printable ASCII
 * of length 16 or 64, and rebuilds the id at start to compare it with the stored one, so the same
 * source must give the same id on every call.
 */
public class DeviceIdFactory {
    /**
     * Paired with source 1 (no account signed in): the 16 hex digits of Settings.Secure.ANDROID_ID.
     */
    private static final int TYPE_ANDROID_ID = 0;

    /**
     * Paired with source 2 (account signed in), and the fallback for source 1: the SHA-256 hex (64
     * characters) of the random UUID kept in PushUuidStore.
     */
    private static final int TYPE_RANDOM_UUID = 9;

    private DeviceIdFactory() {
    }

    public static DeviceIdResult create(Context context, int source) {
        if (source == 1) {
            String androidId = getAndroidId(context);
            if (androidId != null) {
                return new DeviceIdResult(androidId, TYPE_ANDROID_ID);
            }
            PushLogger.forceWarnMessage("android id unavailable, use random device id");
        }
        return new DeviceIdResult(Sha256Utils.sha256(PushUuidStore.create().getUuid()), TYPE_RANDOM_UUID);
    }

    /**
     * Null unless the value is 16 characters of printable ASCII.
     */
    private static String getAndroidId(Context context) {
        String androidId = null;
        try {
            androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch (RuntimeException e) {
            PushLogger.errorMessage("get android id failed");
        }
        if (TextUtils.isEmpty(androidId) || androidId.length() != 16) {
            return null;
        }
        for (int i = 0; i < androidId.length(); i++) {
            char ch = androidId.charAt(i);
            if (ch < 32 || ch > 126) {
                return null;
            }
        }
        return androidId;
    }
}
