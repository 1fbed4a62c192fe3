/*
 * Adds a package to the device-idle controller's temporary power-save whitelist, and checks
 * whether the push agent package is on the permanent power-save whitelist, caching the answer.
 * Both paths fetch the "deviceidle" binder and turn it into the controller interface by calling
 * Stub.asInterface through reflection. They then call a method looked up by name on the object
 * that comes back. Every failure is logged and swallowed: the add does nothing and the query
 * answers false.
 */
package unnamed;

import android.os.IBinder;
import android.text.TextUtils;

import com.huawei.android.os.ServiceManagerEx;

import java.lang.reflect.Method;

public class DozeWhitelistHelper {
    /**
     * Cached query result: -1 means not yet asked, 1 means on the whitelist and 0 means not on it.
     * Only isNcInDozeWhitelistCached writes it.
     */
    private static int dozeWhitelistState = -1;

    /**
     * delMs is the whitelist duration passed to the controller. An empty package or a duration of
     * zero or less returns before any binder lookup.
     */
    public static void addDozeTempWhitelist(String packageName, long delMs) {
        if (TextUtils.isEmpty(packageName) || delMs <= 0) {
            return;
        }
        try {
            IBinder dozeIdleBinder;
            // Customized devices reach the hidden ServiceManager.getService through reflection.
            // The receiver passed to invoke is ignored because that method is static.
            if (DeviceFeature.isCustomizedDevice()) {
                Class<?> classServiceManager = Class.forName("android.os.ServiceManager");
                Method getServiceMethod = classServiceManager.getDeclaredMethod("getService", String.class);
                dozeIdleBinder = (IBinder) getServiceMethod.invoke(classServiceManager, "deviceidle");
            } else {
                dozeIdleBinder = ServiceManagerEx.getService("deviceidle");
            }
            if (dozeIdleBinder == null) {
                PushLogger.error("device idle controller binder is null");
                return;
            }
            Class<?> classStub = Class.forName("android.os.IDeviceIdleController$Stub");
            Method asInterface = classStub.getDeclaredMethod("asInterface", IBinder.class);
            Object binderService = asInterface.invoke(classStub, dozeIdleBinder);
            if (binderService == null) {
                PushLogger.errorMessage("binderService is null");
                return;
            }
            Class<?> classService = binderService.getClass();

            // The two branches differ only in the method signature: extended devices take an extra
            // int, passed as 0, before the trailing String, and packageName fills both String
            // slots. Example: for "a.b" and 10000 ms the extended call is
            // addPowerSaveTempWhitelistApp("a.b", 10000, currentUser, 0, "a.b").
            if (DeviceFeature.isDozeExtended()) {
                Method methodObj = classService.getDeclaredMethod("addPowerSaveTempWhitelistApp", String.class, long.class, int.class, int.class, String.class);
                methodObj.invoke(binderService, packageName, delMs, UserIdUtils.getCurrentUserId(), 0, packageName);
            } else {
                Method methodObj = classService.getDeclaredMethod("addPowerSaveTempWhitelistApp", String.class, long.class, int.class, String.class);
                methodObj.invoke(binderService, packageName, delMs, UserIdUtils.getCurrentUserId(), packageName);
            }
            PushLogger.forceInfoMessage(packageName + " add to doze temp white list");
        } catch (ClassNotFoundException e) {
            PushLogger.forceError("call addDozeTempWhiteList class not found: ", e);
        } catch (Exception e) {
            PushLogger.forceError("call addDozeTempWhiteList cause exception: ", e);
        }
    }

    /**
     * Only the first call queries the controller; after that the stored 0 or 1 is returned for the
     * life of the process. A failed query is stored as 0 as well, so later calls return false
     * without asking again.
     */
    public static boolean isNcInDozeWhitelistCached() {
        if (dozeWhitelistState != -1) {
            return dozeWhitelistState == 1;
        }
        boolean isNcOn = queryNcInDozeWhitelist();
        if (isNcOn) {
            dozeWhitelistState = 1;
        } else {
            dozeWhitelistState = 0;
        }
        return dozeWhitelistState == 1;
    }

    private static boolean queryNcInDozeWhitelist() {
        try {
            IBinder dozeIdleBinder;
            if (DeviceFeature.isCustomizedDevice()) {
                Class<?> classServiceManager = Class.forName("android.os.ServiceManager");
                Method getServiceMethod = classServiceManager.getDeclaredMethod("getService", String.class);
                dozeIdleBinder = (IBinder) getServiceMethod.invoke(classServiceManager, "deviceidle");
            } else {
                dozeIdleBinder = ServiceManagerEx.getService("deviceidle");
            }
            if (dozeIdleBinder == null) {
                PushLogger.error("device idle controller binder is null");
                return false;
            }
            Class<?> classStub = Class.forName("android.os.IDeviceIdleController$Stub");
            Method asInterface = classStub.getDeclaredMethod("asInterface", IBinder.class);
            Object binderService = asInterface.invoke(classStub, dozeIdleBinder);
            if (binderService == null) {
                PushLogger.error("device idle controller is null");
                return false;
            }
            Class<?> classService = binderService.getClass();
            Method methodObj = classService.getDeclaredMethod("isPowerSaveWhitelistApp", String.class);
            Object stateInstance = methodObj.invoke(binderService, "com.huawei.android.pushagent");
            // Any result that is not a Boolean, including null, counts as not whitelisted.
            return stateInstance instanceof Boolean ? (Boolean) stateInstance : false;
        } catch (ClassNotFoundException e) {
            PushLogger.error("call checkNcInDozeWhitelist class not found: ", e);
            return false;
        } catch (Exception e) {
            PushLogger.error("call checkNcInDozeWhitelist cause exception: ", e);
            return false;
        }
    }
}
