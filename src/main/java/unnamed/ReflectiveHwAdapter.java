/*
 * Implements HwAdapter with no compile-time links to the extension classes: hidden platform and
 * extension APIs are found by class and method name and invoked through reflection at run time.
 * Notification queries reach the INotificationManager binder through NotificationManager's static
 * getService and pass the result of AdapterBase's getUid as the uid. Failures are logged and
 * turned into fallbacks: -1 for identifiers and network policy, 0 for the current user, null for
 * objects, false for booleans and an empty list for user ids. Many methods pick a log message by
 * exception type in the catch blocks and log once after the try.
 */
package unnamed;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.os.IBinder;
import android.os.Process;
import android.os.UserHandle;
import android.os.UserManager;

import com.huawei.android.pushagent.PushService;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ReflectiveHwAdapter extends AdapterBase implements HwAdapter {

    private int getUserIdByUid(int uid, int defaultValue) {
        String msg = "when getUserIdByUid failed,";
        Exception exception;
        try {
            // Calls the hidden static UserHandle.getUserId(int); the null receiver works because
            // the method is static.
            Method method = UserHandle.class.getDeclaredMethod("getUserId", int.class);
            return (int) method.invoke(null, uid);
        } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
            exception = e;
            msg = "when getUserIdByUid Exception:";
        } catch (Exception e) {
            exception = e;
        }
        PushLogger.forceError(msg, exception);

        return defaultValue;
    }

    @Override
    public int getUserIdFromIntent(Intent intent, int defaultValue) {
        int uid = intent.getIntExtra(Intent.EXTRA_UID, defaultValue);
        // A missing extra returns the default unconverted and skips reflection; a real uid equal
        // to defaultValue is handled the same way.
        if (uid == defaultValue) {
            return defaultValue;
        }
        return getUserIdByUid(uid, defaultValue);
    }

    @Override
    public int getUserIdentifier(UserHandle userHandle) {
        if (userHandle == null) {
            return -1;
        }

        // A null handle and any result that is not an Integer, including null, both give -1.
        Method method = ReflectUtils.getMethod(UserHandle.class, "getIdentifier");
        Object object = ReflectUtils.invoke(method, userHandle);
        if (object instanceof Integer) {
            return (Integer) object;
        }

        return -1;
    }

    @Override
    public NotificationChannel getNotificationChannel(Context context, String pkgName, int uId, String channelId) {
        String msg = "when getNotificationChannelForPackage NoSuchMethodException.";
        try {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            Method getService = notificationManager.getClass().getDeclaredMethod("getService");
            // getService is static, so the Class passed as receiver is ignored by invoke.
            Object iNotificationManager = getService.invoke(notificationManager.getClass());
            Method method = Class.forName("android.app.INotificationManager").getDeclaredMethod("getNotificationChannelForPackage",
                    String.class, Integer.TYPE, String.class, String.class, boolean.class);
            // The uid comes from getUid, not from uId directly. The null and false fill the
            // last String and boolean parameters of the five-argument signature.
            return (NotificationChannel) method.invoke(iNotificationManager, pkgName, getUid(context, pkgName, uId),
                    channelId, null, false);
        } catch (ClassNotFoundException e) {
            // Only ClassNotFoundException changes the message; NoSuchMethodException keeps the
            // initial one, and both are logged without a stack trace. Any other failure is logged
            // with its stack and returns null at once.
            msg = "when getNotificationChannelForPackage ClassNotFoundException.";
        } catch (NoSuchMethodException e) {
        } catch (Exception e) {
            PushLogger.forceError("when getNotificationChannelForPackage Exception:", e);
            return null;
        }
        PushLogger.error(msg);
        return null;
    }

    @Override
    public ComponentName startServiceAsUser(Context context, Intent intent, int userId) {
        String msg = "startServiceAsUser Exception";
        try {
            // Looks up ContextEx by name and calls its static startServiceAsUser with a handle
            // from getUserHandle.
            Class<?> contextCls = Class.forName("com.hihonor.android.content.ContextEx");
            Method method = contextCls.getDeclaredMethod("startServiceAsUser", Context.class, Intent.class, UserHandle.class);
            return (ComponentName) method.invoke(null, context, intent, getUserHandle(userId));
        } catch (ClassNotFoundException e) {
            msg = "startServiceAsUser ClassNotFoundException";
        } catch (NoSuchMethodException e) {
            msg = "startServiceAsUser NoSuchMethodException";
        } catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
        }
        // Invocation failures keep the generic message; exceptions outside the listed types are
        // not caught here and reach the caller.
        PushLogger.errorMessage(msg);
        return null;
    }

    @Override
    public Intent registerReceiverAsUser(Context context, BroadcastReceiver receiver, IntentFilter intentFilter, String broadcastPermission) {
        try {
            Method method = Class.forName("com.hihonor.android.content.ContextEx").getDeclaredMethod("registerReceiverAsUser",
                    Context.class, BroadcastReceiver.class, UserHandle.class, IntentFilter.class, String.class, Handler.class);
            // Passes a handle built from user id -1 and a null Handler; any exception is logged
            // with its stack and null is returned.
            return (Intent) method.invoke(null, context, receiver, getUserHandle(-1), intentFilter, broadcastPermission, null);
        } catch (NoSuchMethodException e) {
            PushLogger.error("when registerReceiverAsUser catch NoSuchMethodException:", e);
        } catch (InvocationTargetException e) {
            PushLogger.error("when registerReceiverAsUser catch InvocationTargetException:", e);
        } catch (IllegalAccessException e) {
            PushLogger.error("when registerReceiverAsUser catch IllegalAccessException:", e);
        } catch (Exception e) {
            PushLogger.error("when registerReceiverAsUser catch Exception:", e);
        }
        return null;
    }

    @Override
    public List<Integer> getUserIds() {
        List<Integer> userIds;
        UserManager userManager = (UserManager) PushService.getAppContext().getSystemService(Context.USER_SERVICE);
        String msg = "get getUserIdsByCurUserId failed,";
        Exception exception;
        try {
            // A non-zero current user gets a one-element list of just that user, and only user 0
            // lists all profiles. For example, current user 10 yields [10].
            if (UserIdUtils.getCurrentUserId() != 0) {
                userIds = new ArrayList<>(1);
                userIds.add(UserIdUtils.getCurrentUserId());
                return userIds;
            }

            // A null profile list gives an empty list; each handle's id is read through its public
            // getIdentifier.
            List<UserHandle> userHandleList = userManager.getUserProfiles();
            if (userHandleList == null) {
                return Collections.emptyList();
            }

            userIds = new ArrayList<>(userHandleList.size());
            for (UserHandle userHandle : userHandleList) {
                Method getIdentifier = userHandle.getClass().getMethod("getIdentifier");
                userIds.add((Integer) getIdentifier.invoke(userHandle));
            }
            return userIds;
        } catch (NoSuchMethodException | SecurityException e) {
            exception = e;
            msg = "when getUserIdsByCurUserId Exception:";
        } catch (Exception e) {
            exception = e;
        }
        // Failures are logged with the stack trace and give an empty list, never null.
        PushLogger.forceError(msg, exception);
        return Collections.emptyList();
    }

    @Override
    public int getCurrentUserId() {
        // 0 is returned on every failure path as well as for user 0, so here the two can't be told
        // apart.
        int userId = 0;
        String msg = "get CurUserId SecurityException";
        try {
            Class<?> activityManagerClz = Class.forName("com.hihonor.android.app.ActivityManagerEx");
            Method method = activityManagerClz.getDeclaredMethod("getCurrentUser");
            // The static getCurrentUser is invoked with the class as an ignored receiver, and its
            // result is unboxed as an Integer.
            Object object = method.invoke(activityManagerClz);
            userId = (Integer) object;
            if (PushLogger.isDebugEnabled()) {
                PushLogger.forceDebug("get CurUserId:" + userId);
            }

            return userId;
        } catch (ClassNotFoundException e) {
            msg = "get CurUserId ClassNotFoundException";
        } catch (NoSuchMethodException e) {
            msg = "get CurUserId NoSuchMethodException";
        } catch (IllegalArgumentException e) {
            msg = "get CurUserId IllegalArgumentException";
        } catch (InvocationTargetException e) {
            msg = "get CurUserId InvocationTargetException";
        } catch (SecurityException e) {
        } catch (Throwable e) {
            // Any other throwable, including a failed cast, is logged with its stack and still
            // returns 0; SecurityException keeps the initial message.
            PushLogger.forceError("get CurUserId Throwable", e);
            return userId;
        }
        PushLogger.errorMessage(msg);
        return userId;
    }

    @Override
    public String getUdid() {
        String msg = "getUdId NoSuchMethodException";
        try {
            Class<?> cls = Class.forName("com.hihonor.android.os.Build");
            Method method = cls.getDeclaredMethod("getUDID");
            Object object = method.invoke(cls);
            // Only a String result is returned; null or any other type is logged and gives null.
            if (object instanceof String) {
                return (String) object;
            }

            PushLogger.errorMessage("the udId is null");
            return null;
        } catch (ClassNotFoundException e) {
            msg = "getUdId ClassNotFoundException";
        } catch (NoSuchMethodException e) {
        } catch (Exception e) {
            PushLogger.forceError("getUdId exception", e);
            return null;
        }
        // NoSuchMethodException keeps the initial message; other exceptions have already returned
        // null after logging their stack.
        PushLogger.errorMessage(msg);
        return null;
    }

    @Override
    public int getIncludeBackgroundFlag() {
        // A fixed flag value, whereas DirectHwAdapter reads it from IntentExEx at run time.
        return 16777216;
    }

    @Override
    public String getPowerGeniePackage() {
        return "com.hihonor.powergenie";
    }

    @Override
    public List<ResolveInfo> queryActivities(Context context, Intent intent) {
        // Queries for the calling user only, without the per-user branch of DirectHwAdapter.
        return context.getPackageManager().queryIntentActivities(intent, 0);
    }

    @Override
    public PackageInfo getPackageInfo(Context context, String pkgName, int userId) {
        String msg = "getPackageInfoAsUser invoke Exception.";
        try {
            PackageManager pm = context.getPackageManager();
            // getDeclaredMethod searches only the runtime PackageManager class, not its
            // superclasses; the flag value is the one DirectHwAdapter passes.
            Method method = pm.getClass().getDeclaredMethod("getPackageInfoAsUser", String.class, Integer.TYPE, Integer.TYPE);
            return (PackageInfo) method.invoke(pm, pkgName, 16384, userId);
        } catch (NoSuchMethodException e) {
            msg = "getPackageInfoAsUser NoSuchMethodException.";
        } catch (SecurityException e) {
            msg = "getPackageInfoAsUser SecurityException.";
        } catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
        } catch (Exception e) {
            PushLogger.warn("getPackageInfoAsUser Exception.");
            return null;
        }
        // A package missing for that user arrives wrapped in InvocationTargetException, which
        // keeps the generic message and returns null like the other reflection failures.
        PushLogger.errorMessage(msg);
        return null;
    }

    @Override
    public boolean areNotificationsEnabled(Context context, String pkgName, int uId) {
        try {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            Method getService = notificationManager.getClass().getDeclaredMethod("getService");
            Object iNotificationManager = getService.invoke(notificationManager.getClass());
            Method method = Class.forName("android.app.INotificationManager").getDeclaredMethod("areNotificationsEnabledForPackage",
                    String.class, Integer.TYPE);
            // The result is unboxed, so a null answer throws inside the try and ends as false.
            return (Boolean) method.invoke(iNotificationManager, pkgName, getUid(context, pkgName, uId));
        } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
            PushLogger.forceWarn("areNotificationsEnabledForPackage exception.", e);
        } catch (Exception e) {
            PushLogger.forceError("areNotificationsEnabledForPackage exception", e);
        }
        return false;
    }

    @Override
    public boolean setNotificationsEnabled(Context context, String pkgName, int uId) {
        try {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            Method getService = notificationManager.getClass().getDeclaredMethod("getService");
            Object iNotificationManager = getService.invoke(notificationManager.getClass());

            Method method = Class.forName("android.app.INotificationManager").getDeclaredMethod("setNotificationsEnabledForPackage",
                    String.class, Integer.TYPE, boolean.class);
            // Only enables notifications; true is returned once invoke finishes without throwing.
            method.invoke(iNotificationManager, pkgName, getUid(context, pkgName, uId), true);
            return true;
        } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
            PushLogger.forceWarn("setNotificationsEnabledForPackage exception.", e);
        } catch (Exception e) {
            PushLogger.forceError("setNotificationsEnabledForPackage exception", e);
        }
        return false;
    }

    @Override
    public int getNetworkPolicy() {
        String msg = "when getNetworkPolicy catch Exception:";
        Exception exception;
        try {
            Class<?> serviceManagerClz = Class.forName("android.os.ServiceManager");
            Method method = serviceManagerClz.getDeclaredMethod("getService", String.class);
            // Fetches the raw netpolicy binder from the hidden ServiceManager, wraps it with the
            // Stub's asInterface, then asks for the system uid's policy. A null binder at either
            // step returns -1.
            Object object = method.invoke(serviceManagerClz, "netpolicy");
            if (object == null) {
                PushLogger.errorMessage("netPolicyBinder is null");
                return -1;
            }
            Class<?> inetPolicyCls = Class.forName("android.net.INetworkPolicyManager$Stub");
            method = inetPolicyCls.getDeclaredMethod("asInterface", IBinder.class);
            Object inetPolicyBinder = method.invoke(inetPolicyCls, object);
            if (inetPolicyBinder == null) {
                PushLogger.errorMessage("inetPolicyBinder is null");
                return -1;
            }
            // Looked up on the proxy's runtime class, so getDeclaredMethod sees only methods that
            // class declares.
            method = inetPolicyBinder.getClass().getDeclaredMethod("getUidPolicy", Integer.TYPE);
            return (Integer) method.invoke(inetPolicyBinder, Process.SYSTEM_UID);
        } catch (NoSuchMethodException e) {
            exception = e;
            msg = "when getNetworkPolicy catch NoSuchMethodException:";
        } catch (InvocationTargetException e) {
            exception = e;
            msg = "when getNetworkPolicy catch InvocationTargetException:";
        } catch (IllegalAccessException e) {
            exception = e;
            msg = "when getNetworkPolicy catch IllegalAccessException:";
        } catch (Exception e) {
            exception = e;
        }
        // Every caught failure logs its stack and returns -1, where DirectHwAdapter returns 0.
        PushLogger.error(msg, exception);
        return -1;
    }

    @Override
    public UserHandle getUserHandle(int userId) {
        String msg = "getUserHandle Exception";
        Exception exception;
        try {
            // Builds the handle through UserHandle's int constructor; a failure logs and returns
            // null, which startServiceAsUser and registerReceiverAsUser then pass on.
            Constructor<UserHandle> constructor = UserHandle.class.getConstructor(Integer.TYPE);
            return constructor.newInstance(userId);
        } catch (NoSuchMethodException e) {
            exception = e;
            msg = "getUserHandle NoSuchMethodException";
        } catch (Exception e) {
            exception = e;
        }
        PushLogger.forceError(msg, exception);
        return null;
    }

    /**
     * Counts the package's channels through the INotificationManager binder, reached as in
     * areNotificationsEnabled. Any failure returns false, the same as no channel.
     */
    @Override
    public boolean hasNotificationChannels(Context context, String pkgName, int uId) {
        try {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            Method getService = notificationManager.getClass().getDeclaredMethod("getService");
            Object iNotificationManager = getService.invoke(notificationManager.getClass());
            Method method = Class.forName("android.app.INotificationManager").getDeclaredMethod("getNumNotificationChannelsForPackage",
                    String.class, Integer.TYPE, boolean.class);
            // A count above zero gives true; a null count fails the unboxing and, like other
            // failures, gives false.
            return (Integer) method.invoke(iNotificationManager, pkgName, getUid(context, pkgName, uId), false) > 0;
        } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
            PushLogger.forceWarn("getNumNotificationChannelsForPackage exception.", e);
        } catch (Exception e) {
            PushLogger.forceError("getNumNotificationChannelsForPackage exception", e);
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
