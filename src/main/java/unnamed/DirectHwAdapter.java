/*
 * Implements HwAdapter by calling the platform extension classes (UserHandleEx, PackageManagerEx,
 * ContextEx, UserManagerEx and others) and the notification and network managers directly, with no
 * reflection. Per-user notification queries share one pattern: they resolve the package's
 * ApplicationInfo for the given user, then pass its uid to the notification manager. A package not
 * installed for that user therefore yields null or false. Several methods catch failures, log them
 * and return a fallback (null, false, 0 or an empty list), so callers can't tell a failure from a
 * real negative answer.
 */
package unnamed;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Process;
import android.os.RemoteException;
import android.os.UserHandle;
import android.os.UserManager;
import android.text.TextUtils;

import com.huawei.android.app.ActivityManagerEx;
import com.huawei.android.content.ContextEx;
import com.huawei.android.content.IntentExEx;
import com.huawei.android.content.pm.PackageManagerEx;
import com.huawei.android.content.pm.UserInfoEx;
import com.huawei.android.os.BuildEx;
import com.huawei.android.os.UserHandleEx;
import com.huawei.android.os.UserManagerEx;
import com.huawei.android.pushagent.PushService;
import com.huawei.systemmanager.netassistant.HwNetworkManager;
import com.huawei.systemmanager.notificationmanager.HwNotificationManagerEx;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DirectHwAdapter extends AdapterBase implements HwAdapter {

    @Override
    public int getUserIdFromIntent(Intent intent, int defaultValue) {
        // The uid extra falls back to defaultValue when absent, and that default still goes
        // through UserHandleEx.getUserId, while ReflectiveHwAdapter returns the default
        // unconverted.
        return UserHandleEx.getUserId(intent.getIntExtra(Intent.EXTRA_UID,
                defaultValue));
    }

    @Override
    public int getUserIdentifier(UserHandle userHandle) {
        return UserHandleEx.getIdentifier(userHandle);
    }

    @Override
    public NotificationChannel getNotificationChannel(Context context, String pkgName, int uId, String channelId) {
        // An empty channel id is rejected along with a null one; a null context or package also
        // returns null before any lookup.
        if (context == null || pkgName == null || TextUtils.isEmpty(channelId)) {
            PushLogger.warn("Channel context or pkg is null");
            return null;
        }
        try {
            // uId is a user id here: the ApplicationInfo resolved for that user supplies the app
            // uid that the notification manager needs.
            ApplicationInfo applicationInfo = PackageManagerEx.getApplicationInfoAsUser(context.getPackageManager(),pkgName, 0, uId);
            if (applicationInfo == null) {
                PushLogger.warn("ApplicationInfo is empty, maybe app is not installed");
                return null;
            }
            return HwNotificationManagerEx.getNotificationManager().getNotificationChannelForPackage(pkgName, applicationInfo.uid, channelId, false);
        } catch (Exception e) {
            PushLogger.forceError("getNotificationChannelForPackage Exception:", e);
        }
        return null;
    }

    @Override
    public ComponentName startServiceAsUser(Context context, Intent intent, int userId) {
        // The user id is wrapped into a UserHandle first; the ComponentName returned is whatever
        // ContextEx returns.
        return ContextEx.startServiceAsUser(context, intent, UserHandleEx.getUserHandle(userId));
    }

    @Override
    public Intent registerReceiverAsUser(Context context, BroadcastReceiver receiver, IntentFilter intentFilter, String broadcastPermission) {
       // Registers for broadcasts from all users through UserHandleEx.ALL, with a null handler
       // argument.
       return ContextEx.registerReceiverAsUser(context, receiver, UserHandleEx.ALL, intentFilter, broadcastPermission, null);
    }

    @Override
    public List<Integer> getUserIds() {
        UserManager userManager = (UserManager) PushService.getAppContext().getSystemService(Context.USER_SERVICE);
        try {
            // Lists the profiles of the user reported by UserIdUtils; each profile contributes its
            // user id, in the order returned.
            List<UserInfoEx> profiles = UserManagerEx.getProfiles(userManager, UserIdUtils.getCurrentUserId());
            // No profiles and a thrown exception both give an empty list, never null.
            if (profiles == null || profiles.size() == 0) {
                return Collections.emptyList();
            }

            List<Integer> userIds = new ArrayList<Integer>(profiles.size());
            for (UserInfoEx userInfoEx : profiles) {
                userIds.add(userInfoEx.getUserInfoId());
            }
            return userIds;
        } catch (Exception e) {
            PushLogger.forceError("get user info failed,", e);
        }
        return Collections.emptyList();
    }

    @Override
    public int getCurrentUserId() {
        return ActivityManagerEx.getCurrentUser();
    }

    @Override
    public String getUdid() {
        try {
            // A failure to read the id is logged without its stack trace and gives null.
            return BuildEx.getUDID();
        } catch (Exception e) {
            PushLogger.errorMessage("get udid failed");
        }
        return null;
    }

    @Override
    public int getIncludeBackgroundFlag() {
        // The flag is read from IntentExEx on each call, whereas ReflectiveHwAdapter returns a
        // fixed value.
        return IntentExEx.getFlagReceiverIncludeBackground();
    }

    @Override
    public String getPowerGeniePackage() {
        return "com.huawei.powergenie";
    }

    @Override
    public List<ResolveInfo> queryActivities(Context context, Intent intent) {
        int userId = UserIdUtils.getCurrentUserId();

        // User 0 queries directly; any other user goes through the AsUser variant so the query
        // runs for that user.
        if (userId == 0) {
            return context.getPackageManager().queryIntentActivities(intent, 0);
        } else {
                PushLogger.forceDebug("HwAdapter getIntentActivities not in system user");
                return PackageManagerEx.queryIntentActivitiesAsUser(context.getPackageManager(), intent, 0, userId);
        }
    }

    @Override
    public PackageInfo getPackageInfo(Context context, String pkgName, int userId) {
        try {
            // Only NameNotFoundException is caught, so other exceptions reach the caller; the flag
            // value is passed unchanged to getPackageInfoAsUser.
            return PackageManagerEx.getPackageInfoAsUser(context.getPackageManager(), pkgName, 16384, userId);
        } catch (PackageManager.NameNotFoundException e) {
            PushLogger.warn("query package info is null");
            return null;
        }
    }

    @Override
    public boolean areNotificationsEnabled(Context context, String pkgName, int uId) {
        // Returns false for a null context, an empty package, a package not installed for the
        // user, and any failure, so false alone doesn't mean notifications are off.
        if (context == null) {
            PushLogger.warn("enter areNotificationsEnabledForPackage, context is null");
            return false;
        }
        if (TextUtils.isEmpty(pkgName)) {
            PushLogger.warn("enter areNotificationsEnabledForPackage, pkg is empty");
            return false;
        }
        try {
            ApplicationInfo applicationInfo = PackageManagerEx.getApplicationInfoAsUser(context.getPackageManager(), pkgName,
                    0, uId);
            if (applicationInfo == null) {
                PushLogger.warn("enter areNotificationsEnabledForPackage, ApplicationInfo is empty");
                return false;
            }
            // The uid passed is applicationInfo.uid, not the uId argument, which only selected the
            // user.
            return HwNotificationManagerEx.getNotificationManager().areNotificationsEnabledForPackage(pkgName, applicationInfo.uid);
        } catch (RemoteException e) {
            PushLogger.forceWarn("areNotificationsEnabledForPackage remote exception.", e);
        }catch (Exception e) {
            PushLogger.forceError("areNotificationsEnabledForPackage exception.", e);
        }
        return false;

    }

    @Override
    public boolean setNotificationsEnabled(Context context, String pkgName, int uId) {
        if (context == null) {
            PushLogger.warn("enter setNotificationEnabledForPackage, context is null");
            return false;
        }
        if (TextUtils.isEmpty(pkgName)) {
            PushLogger.warn("enter setNotificationEnabledForPackage, pkg is empty");
            return false;
        }
        try {
            ApplicationInfo applicationInfo = PackageManagerEx.getApplicationInfoAsUser(context.getPackageManager(), pkgName,
                    0, uId);
            if (applicationInfo == null) {
                PushLogger.warn("enter setNotificationEnabledForPackage, ApplicationInfo is empty");
                return false;
            }
            // Only ever turns notifications on: true is passed as the enabled value, and the
            // method returns true once this call returns without throwing.
            HwNotificationManagerEx.getNotificationManager().setNotificationsEnabledForPackage(
                    pkgName, applicationInfo.uid, true);
            return true;
        } catch (RemoteException e) {
            PushLogger.forceWarn("setNotificationEnabledForPackage remote exception.", e);
        }catch (Exception e) {
            PushLogger.forceError("setNotificationEnabledForPackage exception.", e);
        }
        return false;
    }

    @Override
    public int getNetworkPolicy() {
        try {
            // Reads the policy for the system uid through the network policy manager; any failure
            // returns 0, while ReflectiveHwAdapter falls back to -1.
            return HwNetworkManager.getHwNetworkPolicyManager(PushService.getAppContext()).getHwUidPolicy(Process.SYSTEM_UID);
        } catch (Exception e) {
            PushLogger.errorMessage("get network policy failed");
        }
        return 0;
    }

    @Override
    public UserHandle getUserHandle(int userId) {
        return UserHandleEx.getUserHandle(userId);
    }

    /**
     * Counts the package's channels through INotificationManager, with the uid from ApplicationInfo
     * for user uId as in getNotificationChannel. An app not installed for that user, or any
     * failure, returns false.
     */
    @Override
    public boolean hasNotificationChannels(Context context, String pkgName, int uId) {
        try {
            ApplicationInfo applicationInfo = PackageManagerEx.getApplicationInfoAsUser(context.getPackageManager(), pkgName, 0, uId);
            if (applicationInfo == null) {
                PushLogger.warn("ApplicationInfo is empty, maybe app is not installed");
                return false;
            }
            // The count is compared with zero, so one channel or more gives true.
            return NotificationManager.getService().getNumNotificationChannelsForPackage(pkgName, applicationInfo.uid, false) > 0;
        } catch (RemoteException e) {
            PushLogger.forceWarn("getNumNotificationChannelsForPackage remote exception.", e);
        } catch (Exception e) {
            PushLogger.forceError("getNumNotificationChannelsForPackage exception.", e);
        }
        return false;
    }

    /**
     * No account counts as signed in, so the device id takes source 1.
     */
    @Override
    public String getAccountId() {
        return null;
    }
}
