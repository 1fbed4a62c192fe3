/*
 * Looks up an app's notification channels through the adapter from AdapterFactory and folds their
 * enabled state into a 4-bit status byte, one bit per priority. getAppStatus first requires the
 * system switch to be on and the AppSwitchManager flag to be absent, then ORs the bit of each open
 * channel. A priority's channel id is that level's base id plus a random suffix from
 * RandomIdUtils; getChannel falls back to the bare base id when no suffixed channel exists. The
 * class also cancels a posted notification by a tag built from the package name.
 */
package unnamed;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.huawei.android.pushagent.PushService;

public final class NotificationChannelUtils {
    /**
     * Maps a priority to its status bit: 0 (medium) gives 2, 1 (high) gives 1, 2 (low) gives 4, 3
     * (strong) gives 8, and any other value gives 0. All four bits together make 15.
     */
    public static byte channelStatusBit(int priority) {
        switch (priority) {
            case 0:
                return 2;
            case 1:
                return 1;
            case 2:
                return 4;
            case 3:
                return 8;
            default:
                return 0;
        }
    }

    /**
     * Priority 0 and any unknown priority share the bare base id.
     */
    private static String channelIdForLevel(int priority) {
        switch (priority) {
            case 1:
                return "com.huawei.android.pushagent.high";
            case 2:
                return "com.huawei.android.pushagent.low";
            case 3:
                return "com.huawei.android.pushagent.strong";
            default:
                return "com.huawei.android.pushagent";
        }
    }

    public static NotificationChannel getChannel(Context context, String packageName, int userId, int priority) {
        NotificationChannel channel = getChannelForLevel(context, packageName, userId, priority);
        // Null means no channel under the suffixed id, or bad input, so the lookup is retried with
        // the unsuffixed id for the level.
        if (channel == null) {
            return getChannelByLevel(context, packageName, userId, priority);
        }
        return channel;
    }

    /**
     * A missing channel counts as enabled. Only IMPORTANCE_NONE counts as disabled, so low
     * importance levels still count as on.
     */
    public static boolean isChannelEnabled(NotificationChannel item) {
        if (item == null) {
            PushLogger.info("notificationChannel is null, channel default opened");
            return true;
        }
        int importance = item.getImportance();
        if (PushLogger.isDebugEnabled()) {
            PushLogger.forceDebug("notificationChannel importance is " + importance);
        }
        if (importance == NotificationManager.IMPORTANCE_NONE) {
            return false;
        }
        return true;
    }

    private static NotificationChannel getChannelByLevel(Context context, String packageName, int userId, int priority) {
        return getChannelById(context, packageName, userId, channelIdForLevel(priority));
    }

    public static NotificationChannel getChannelById(Context context, String packageName, int userId, String channelId) {
        if (context != null) {
            if (!TextUtils.isEmpty(packageName)) {
                // An empty id falls back to the base id that priority 0 uses.
                if (TextUtils.isEmpty(channelId)) {
                    PushLogger.info("channel id is empty, use medium nc channel id.");
                    channelId = "com.huawei.android.pushagent";
                }
                NotificationChannel channel = AdapterFactory.getAdapter().getNotificationChannel(context, packageName, userId, channelId);
                if (channel == null) {
                    PushLogger.info("get channel is null by channel id");
                }
                return channel;
            }
        }
        PushLogger.error("get channel fail, null context or empty pkgName");
        return null;
    }

    /**
     * The suffix is appended with no separator; parseChannelPriority in SwitchCacheManager relies
     * on this when it splits an id back at the prefix length.
     */
    public static String buildChannelId(int priority, String packageName) {
        String suffix = RandomIdUtils.getChannelRandomId(packageName, priority);
        StringBuilder sb = new StringBuilder();
        sb.append(channelIdForLevel(priority));
        sb.append(suffix);
        return sb.toString();
    }

    private static NotificationChannel getChannelForLevel(Context context, String packageName, int userId, int priority) {
        return getChannelById(context, packageName, userId, buildChannelId(priority, packageName));
    }

    private static boolean isChannelOn(String packageName, int userId, int priority) {
        // Uses only the suffixed id with no fallback, so a missing channel reads as open through
        // isChannelEnabled.
        NotificationChannel channel = getChannelForLevel(PushService.getAppContext(), packageName, userId, priority);
        return isChannelEnabled(channel);
    }

    /**
     * Returns the priority's bit when its channel is open and 0 otherwise; an unknown priority
     * gives 0 either way.
     */
    public static byte getChannelStatus(String packageName, int userId, int priority) {
        boolean isChannelOpen = isChannelOn(packageName, userId, priority);
        if (isChannelOpen) {
            return channelStatusBit(priority);
        }
        return 0;
    }

    public static void cancelNotification(String packageName, int notifyId) {
        if (TextUtils.isEmpty(packageName)) {
            PushLogger.error("the input pkg name empty.");
            return;
        }
        try {
            // The notification is cancelled through a NotificationManager taken from a context for
            // the push agent package. The tag has the form ##<package>~~##, so package "a.b" gives
            // "##a.b~~##".
            Context context = PushService.getAppContext().createPackageContext("com.huawei.android.pushagent", Context.CONTEXT_RESTRICTED);
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                StringBuilder sb = new StringBuilder();
                sb.append("##");
                sb.append(packageName);
                sb.append("~~##");
                String tag = sb.toString();
                notificationManager.cancel(tag, notifyId);
            }
        } catch (PackageManager.NameNotFoundException e) {
            PushLogger.error("the pkg name not found exception.");
        } catch (Exception e) {
            PushLogger.error("cancel notification exception.", e);
        }
    }

    public static boolean hasChannel(Context context, String packageName, int userId) {
        if (context != null) {
            if (!TextUtils.isEmpty(packageName)) {
                return AdapterFactory.getAdapter().hasNotificationChannels(context, packageName, userId);
            }
        }
        PushLogger.error("null context or pkgName empty");
        return false;
    }

    public static byte getAppStatus(String packageName, int userId) {
        if (TextUtils.isEmpty(packageName)) {
            return 0;
        }
        boolean isSystemSwitchOn = isSystemSwitchOn(packageName, userId);
        // A set AppSwitchManager flag means the app is switched off, so the in-app switch counts
        // as on only when the flag is absent.
        boolean isInAppSwitchOn = !AppSwitchManager.getInstance().isPackageSwitchOn(packageName, userId);
        byte ret = (byte) 0;
        // Either switch being off yields 0, whatever the channels say.
        if (isSystemSwitchOn && isInAppSwitchOn) {
            ret = getAllChannelStatus(packageName, userId);
        }
        StringBuilder sb = new StringBuilder(128);
        sb.append(packageName);
        sb.append(" sys switch is: ");
        sb.append(isSystemSwitchOn);
        sb.append(", In-app switch is ");
        sb.append(isInAppSwitchOn);
        sb.append(", channel status is: ");
        sb.append(ret);
        sb.append(", userId: ");
        sb.append(userId);
        PushLogger.info(sb.toString());
        return ret;
    }

    public static boolean isSystemSwitchOn(String packageName, int userId) {
        if (TextUtils.isEmpty(packageName)) {
            PushLogger.error("pkg name empty");
            return false;
        }
        Context context = PushService.getAppContext();
        return AdapterFactory.getAdapter().areNotificationsEnabled(context, packageName, userId);
    }

    private static byte getAllChannelStatus(String packageName, int userId) {
        Context context = PushService.getAppContext();
        // A package that cannot be found for this user gives 0, so every channel reads as closed.
        if (AdapterFactory.getAdapter().getPackageInfo(context, packageName, userId) == null) {
            PushLogger.warn("PackageInfo is null when get all channel switch status.");
            return 0;
        }
        byte highStatus = getChannelStatus(packageName, userId, 1);
        byte lowStatus = getChannelStatus(packageName, userId, 2);
        byte mediumStatus = getChannelStatus(packageName, userId, 0);
        // Example: high and strong open while low and medium are closed gives 1 | 8 = 9; all four
        // open gives 15.
        byte msgStatus = (byte) (highStatus | lowStatus | mediumStatus);
        byte strongStatus = getChannelStatus(packageName, userId, 3);
        return (byte) (strongStatus | msgStatus);
    }
}
