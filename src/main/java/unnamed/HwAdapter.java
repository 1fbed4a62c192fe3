/*
 * Declares the per-user, notification-channel, package, receiver and device-identity calls the
 * push service makes, so that callers depend only on these signatures and not on how a given
 * implementation reaches the platform.
 */
package unnamed;

import android.app.NotificationChannel;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.os.UserHandle;

import java.util.List;

/**
 * The platform calls that differ between device makers. AdapterFactory picks DirectHwAdapter or
 * ReflectiveHwAdapter.
 */
public interface HwAdapter {

    int getUserIdFromIntent(Intent intent, int defaultValue);

    /**
     * getUserIdentifier and getUserHandle convert between a UserHandle and the int user id that
     * the userId parameters in this interface take.
     */
    int getUserIdentifier(UserHandle userHandle);

    /**
     * The notification methods take the package together with a uId, while startServiceAsUser,
     * getPackageInfo and getUserHandle take a userId.
     */
    NotificationChannel getNotificationChannel(Context context, String pkgName, int uId, String channelId);

    boolean hasNotificationChannels(Context context, String pkgName, int uId);

    ComponentName startServiceAsUser(Context context, Intent intent, int userId);

    Intent registerReceiverAsUser(Context context, BroadcastReceiver receiver, IntentFilter intentFilter, String broadcastPermission);

    List<Integer> getUserIds();

    int getCurrentUserId();

    int getIncludeBackgroundFlag();

    List<ResolveInfo> queryActivities(Context context, Intent intent);

    PackageInfo getPackageInfo(Context context, String pkgName, int userId);

    boolean areNotificationsEnabled(Context context, String pkgName, int uId);

    int getNetworkPolicy();

    UserHandle getUserHandle(int userId);

    String getAccountId();

    String getUdid();

    String getPowerGeniePackage();

    boolean setNotificationsEnabled(Context context, String pkgName, int uId);
}
