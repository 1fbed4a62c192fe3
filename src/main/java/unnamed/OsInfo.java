/*
 * Lazily works out the OS brand and version and caches them in static fields. Either getter calls
 * initOsInfo when its own field is empty, and that call sets both fields. A value that comes out
 * empty stays empty, so the lookup repeats on the next call.
 */
package unnamed;

import android.text.TextUtils;

import com.huawei.android.pushagent.PushService;

import java.lang.reflect.Method;

public class OsInfo {
    private static String osBrand;

    private static String osVersion;

    public static String getOsBrand() {
        if (TextUtils.isEmpty(osBrand)) {
            initOsInfo();
        }
        return osBrand;
    }

    public static String getOsVersion() {
        if (TextUtils.isEmpty(osVersion)) {
            initOsInfo();
        }
        return osVersion;
    }

    /**
     * Reads the brand through reflection. A missing class or method logs its own reason, any other
     * exception logs the default reason, and all three return "android". A null from the call is
     * returned as is.
     */
    private static String queryOsBrand() {
        String reason = "get Os brand exception, default android.";
        try {
            Class clz = Class.forName("com.huawei.system.BuildEx");
            Method getOsBrand = clz.getMethod("getOsBrand");
            return (String)getOsBrand.invoke(clz);
        } catch (ClassNotFoundException e) {
            reason = "huawei.system.BuildEx class not found.";
        } catch (NoSuchMethodException e) {
            reason = "huawei.system.BuildEx getOsBrand no such method.";
        } catch (Exception ignore) {
        }
        PushLogger.forceInfoMessage(reason);
        return "android";
    }

    /**
     * For example, a reflected "HARMONY" is stored as returned, in upper case. Any other value,
     * including null, becomes "android" with the release version. If that version is empty, it
     * falls back to the ro.build.version.release property, and then to "".
     */
    private static void initOsInfo() {
        if (ProcessUtils.isHarmonyPlatform(PushService.getAppContext())) {
            osBrand = "harmony";
            osVersion = DeviceFeature.HarmonyOs.VERSION;
            return;
        }
        osBrand = queryOsBrand();
        if ("harmony".equalsIgnoreCase(osBrand)) {
            osVersion = DeviceFeature.HarmonyOs.VERSION;
            return;
        }
        osBrand = "android";
        osVersion = DeviceFeature.getOsReleaseVersion();
        if (TextUtils.isEmpty(osVersion)) {
            PushLogger.forceWarnMessage("get os info failed, will use android build.version.release");
            osVersion = SystemPropertyUtils.getString("ro.build.version.release", "");
        }
    }
}
