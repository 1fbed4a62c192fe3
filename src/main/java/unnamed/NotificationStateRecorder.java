/*
 * Tracks notification switch states per package and app user as 2-bit fields packed into one int,
 * kept both in an in-memory ArrayMap and in AppSwitchCache. The key is pkg/appUserId, and
 * priorityToBit picks each field's start bit: 0→4, 1→6, 2→8, 3→10, 10001→2, and any other value,
 * including 10000, →0. Writes update both copies, while getNotificationState reads only the memory
 * map. The map exists only when PushFeatureFlags.supportsPushBase() is true, and each public
 * method that uses it returns early otherwise.
 */
package unnamed;

import android.util.ArrayMap;

public class NotificationStateRecorder {
    /**
     * Created in the static block only when the feature flag is on, and stays null otherwise.
     */
    private static ArrayMap<String, Integer> switchStateMap;
    private static final int SWITCH_STATE_OFF = 1;
    private static final int SWITCH_STATE_ON = 2;

    static {
        if (PushFeatureFlags.supportsPushBase()) {
            switchStateMap = new ArrayMap<>(50);
        }
    }

    /**
     * Accepts only 0..3. getNotificationState relies on it, so priorities 10000 and 10001 can be
     * recorded but not read back.
     */
    public static boolean isValidPriority(int priority) {
        if (priority > 3 || priority < 0) {
            PushLogger.forceWarnMessage("priority not expected value");
            return false;
        }
        return true;
    }

    public static int priorityToBit(int priority) {
        int bit;
        switch (priority) {
            case 0:
                bit = 4;
                break;
            case 1:
                bit = 6;
                break;
            case 2:
                bit = 8;
                break;
            case 3:
                bit = 10;
                break;
            case 10001:
                bit = 2;
                break;
            default:
                bit = 0;
                break;
        }
        return bit;
    }

    public static void recordNotificationState(String pkg, int appUserId, int priority, int status) {
        if (!PushFeatureFlags.supportsPushBase()) {
            return;
        }

        // Status must be 1 (off) or 2 (on). Priority must be 0..3, 10000 or 10001.
        if (status > SWITCH_STATE_ON || status < SWITCH_STATE_OFF) {
            PushLogger.error("switch state not expected value");
            return;
        } else if ((priority > 3 && priority != 10000 && priority != 10001) || priority < 0) {
            PushLogger.error("priority not expected value");
            return;
        }

        int bit = priorityToBit(priority);

        StringBuilder keyBuilder = new StringBuilder(128);
        keyBuilder.append(pkg).append("/").append(appUserId);
        String key = keyBuilder.toString();

        updateMemoryState(key, bit, status);
        updateStoredState(key, bit, status);
    }

    /**
     * A new key gets status shifted into place; for example, status 2 at priority 1 gives 2 << 6 =
     * 128. An existing value goes through BitUtil.setBits with the range bit..bit+1.
     */
    private static synchronized void updateMemoryState(String key, int bit, int status) {
        Integer origin = switchStateMap.get(key);
        int updated;

        if (origin == null) {
            updated = status << bit;
        } else {
            updated = BitUtil.setBits(origin, status, bit, bit + 1);
        }

        switchStateMap.put(key, updated);
    }

    /**
     * Same update applied to AppSwitchCache, where a stored 0 counts as no value.
     */
    private static synchronized void updateStoredState(String key, int bit, int status) {
        AppSwitchCache cache = AppSwitchCache.getInstance();

        int origin = cache.getAppSwitchValue(key);
        int updated;

        if (origin == 0) {
            updated = status << bit;
        } else {
            updated = BitUtil.setBits(origin, status, bit, bit + 1);
        }

        cache.putAppSwitchValue(key, updated);
    }

    /**
     * Returns 0 when the feature is off, the priority is outside 0..3 or the key was never
     * recorded. Otherwise it returns the field read with BitUtil.getBits, where 1 is off and 2 is
     * on.
     */
    public static synchronized int getNotificationState(String pkg, int appUserId, int priority) {
        if (!PushFeatureFlags.supportsPushBase()) {
            return 0;
        }

        if (!isValidPriority(priority)) {
            return 0;
        }

        StringBuilder keyBuilder = new StringBuilder(128);
        keyBuilder.append(pkg).append("/").append(appUserId);

        String key = keyBuilder.toString();
        Integer origin = switchStateMap.get(key);

        if (origin == null) {
            return 0;
        }

        int bit = priorityToBit(priority);

        return BitUtil.getBits(origin, bit, bit + 1);
    }

    /**
     * Clears the key from both the memory map and AppSwitchCache so the two copies stay in step.
     */
    public static synchronized void removeNotificationState(String pkg, int appUserId) {
        if (!PushFeatureFlags.supportsPushBase()) {
            return;
        }

        StringBuilder keyBuilder = new StringBuilder(128);
        keyBuilder.append(pkg).append("/").append(appUserId);

        String key = keyBuilder.toString();
        switchStateMap.remove(key);
        AppSwitchCache.getInstance().removeAppSwitch(key);
    }
}
