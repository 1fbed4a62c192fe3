/*
 * Starts an app's service and finds the service that an app declares for the messaging-event
 * action. startService first adds the target package to the doze temporary whitelist and records
 * the start with ForceStartManager. It then starts the service through the adapter per user, or
 * through Context.startService, and returns the component with any error message.
 * getHmsMessageService resolves the action within the package, using a per-user reflective query
 * when multiple users are supported, and returns a service only when exactly one matches.
 */
package unnamed;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.text.TextUtils;
import android.util.Pair;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

/**
 * Used to start app services and to query their declared HmsMessageService.<br>
 */
public abstract class ServiceIntentHelper {

    public static Pair<ComponentName, String> startService(Context context, Intent serviceIntent, int userId, boolean ignorePowerSavingModes) {
        if ((context == null) || (serviceIntent == null)) {
            PushLogger.errorMessage("context or service intent is null");

            // Both members are null here, and neither whitelisting nor start recording happens.
            return Pair.create(null, null);
        }

        // The same duration feeds both the whitelist and the start record, so the two cover the
        // same window.
        long proposedTs = (PushConfig.getInstance()).getTempWhitelistDuration();
        DozeWhitelistHelper.addDozeTempWhitelist(serviceIntent.getPackage(), proposedTs);

        ForceStartManager.recordStart(serviceIntent.getPackage(), proposedTs, ignorePowerSavingModes);

        return startServiceInternal(context, serviceIntent, userId);
    }

    private static List<ResolveInfo> queryServicesAsUser(PackageManager pm, Intent intent, int flags, int userId) {
        List<ResolveInfo> retValue = null;
        String errMsg = "queryIntentServicesAsUser InvocationTargetException";

        try {
            // Looked up by reflection; every reflective failure is logged, and the method returns
            // null.
            Method method = pm.getClass().getMethod("queryIntentServicesAsUser", Intent.class, Integer.TYPE, Integer.TYPE);
            retValue = (List) method.invoke(pm, intent, flags, userId);

            return retValue;
        } catch (NoSuchMethodException e) {
            errMsg = "queryIntentServicesAsUser NoSuchMethodException";
        } catch (IllegalArgumentException e) {
            errMsg = "queryIntentServicesAsUser IllegalArgumentException";
        } catch (IllegalAccessException e) {
            errMsg = "queryIntentServicesAsUser IllegalAccessException";
        } catch (InvocationTargetException localInvocationTargetException) {
        }
        PushLogger.forceWarnMessage(errMsg);
        return retValue;
    }

    private static Pair<ComponentName, String> startServiceInternal(Context context, Intent serviceIntent, int userId) {
        ComponentName dstComponent = null;
        // An empty message means no exception; after an exception, the component is null and the
        // message is whatever the exception carried.
        String errMsg = "";
        try {
            if (PushUtils.isMultipleUsersSupported()) {
                dstComponent = AdapterFactory.getAdapter().startServiceAsUser(context, serviceIntent, userId);
            } else {
                dstComponent = context.startService(serviceIntent);
            }
        } catch (Exception e) {
            errMsg = e.getMessage();
            PushLogger.error("start service cause exception:" + errMsg);
        }

        return Pair.create(dstComponent, errMsg);
    }

    public static ServiceInfo getHmsMessageService(Context context, String packageName, int userId) {
        // Returns null for a null context, an empty package name or the host package itself.
        if ((context == null) || (TextUtils.isEmpty(packageName)) || (PackageHelper.isHostPackage(packageName))) {
            return null;
        }

        boolean isMtApp = PushUtils.isMultipleUsersSupported();

        String serviceFullName = "com.huawei.push.action.MESSAGING_EVENT";

        Intent hmsMessageServiceIntent = new Intent(serviceFullName);
        hmsMessageServiceIntent.setPackage(packageName);

        PackageManager pm = context.getPackageManager();

        List<ResolveInfo> infos = null;

        if (!isMtApp)
            infos = pm.queryIntentServices(hmsMessageServiceIntent, 786432);
        else
            infos = queryServicesAsUser(pm, hmsMessageServiceIntent, 786432, userId);

        PushLogger.info("app declare HmsMessageService num is: " + (infos == null ? 0 : infos.size()));

        // Zero or several matching services give null; for example, two declared services for the
        // action return null.
        if ((infos != null) && (infos.size() == 1)) {
            ResolveInfo info = infos.get(0);
            return info.serviceInfo;
        }

        return null;
    }
}
