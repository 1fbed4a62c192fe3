/*
 * Resolves the host package name once and caches the version codes of three packages in volatile
 * static fields. The host name comes from AppContext if already stored there, otherwise it is
 * derived from the availability status and saved back. Each version cache uses -1 for "not
 * loaded", is filled on first getter call, and is cleared by resetVersionCache so the next call
 * queries the package manager again.
 */
package unnamed;

import android.content.Context;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.huawei.android.pushagent.PushService;

public class PackageHelper {
   /**
    * Null or empty means not yet resolved.
    */
   private static volatile String hostPackage;

   /**
    * -1 means not cached; a failed lookup also yields -1, so a missing package is queried again on
    * every call.
    */
   private static volatile long hostVersionCode = -1L;

   private static volatile long pushAgentVersionCode = -1L;

   private static volatile long appMarketVersionCode = -1L;

   private PackageHelper() {
   }

   public static String getHostPackageName(Context context) {
      if (!TextUtils.isEmpty(hostPackage)) {
         return hostPackage;
      } else {
         // The second emptiness check inside the lock lets only the first waiting thread resolve
         // and store the name.
         synchronized (PackageHelper.class) {
            if (TextUtils.isEmpty(hostPackage)) {
               hostPackage = AppContext.getInstance().getHostPackage();
               if (TextUtils.isEmpty(hostPackage)) {
                  hostPackage = choosePackageName(AvailabilityChecker.getStatus(context));
                  AppContext.getInstance().setHostPackage(hostPackage);
               }
            }

            return hostPackage;
         }
      }
   }

   /**
    * Statuses 2 and 5, and 4 on non-TV devices, share one name; 4 on a TV device gives the TV
    * variant; any other status gives the default name.
    */
   private static String choosePackageName(int availableStatus) {
      switch (availableStatus) {
         case 2:
            return "com.huawei.hms";
         case 5:
            return "com.huawei.hms";
         case 4:
            if (SystemFeature.isTvDevice()) {
               return "com.huawei.hwid.tv";
            }
            return "com.huawei.hms";
         default:
            return "com.huawei.hwid";
      }
   }

   public static boolean isHiDiskPackage(String packageName) {
      return TextUtils.equals(packageName, getHiDiskPackage());
   }

   public static boolean isHostPackage(String packageName) {
      return getHostPackageName(PushService.getAppContext()).equals(packageName);
   }

   /**
    * The host check runs first, so a name equal to the host package clears only the host cache.
    */
   public static void resetVersionCache(String packageName) {
      if (isHostPackage(packageName)) {
         hostVersionCode = -1L;
      } else if ("com.huawei.android.pushagent".equals(packageName)) {
         pushAgentVersionCode = -1L;
      } else if ("com.huawei.appmarket".equals(packageName)) {
         appMarketVersionCode = -1L;
      }
   }

   /**
    * Null or empty names, a missing package and any other exception all give -1; otherwise the int
    * versionCode is widened to long.
    */
   public static long getVersionCode(String packageName) {
      if (TextUtils.isEmpty(packageName)) {
         return -1L;
      } else {
         try {
            return PushService.getAppContext()
               .getPackageManager()
               .getPackageInfo(packageName, 16384)
               .versionCode;
         } catch (PackageManager.NameNotFoundException e) {
            PushLogger.forceWarnMessage("get versionCode NameNotFoundException error. pkg: " + packageName);
            return -1L;
         } catch (Exception e) {
            PushLogger.forceWarnMessage("get versionCode error. pkg: " + packageName);
            return -1L;
         }
      }
   }

   public static String getHiDiskPackage() {
      return "com.huawei.hidisk";
   }

   public static String getDetectRepairPackage() {
      return BuildChecker.isHonorDevice() ? "com.hihonor.hwdetectrepair" : "com.huawei.hwdetectrepair";
   }

   public static long getHostVersionCode() {
      if (hostVersionCode != -1L) {
         return hostVersionCode;
      } else {
         hostVersionCode = getVersionCode(getHostPackageName(PushService.getAppContext()));
         return hostVersionCode;
      }
   }

   public static long getPushAgentVersionCode() {
      if (pushAgentVersionCode != -1L) {
         return pushAgentVersionCode;
      } else {
         pushAgentVersionCode = getVersionCode("com.huawei.android.pushagent");
         return pushAgentVersionCode;
      }
   }

   public static long getAppMarketVersionCode() {
      if (appMarketVersionCode != -1L) {
         return appMarketVersionCode;
      } else {
         appMarketVersionCode = getVersionCode("com.huawei.appmarket");
         return appMarketVersionCode;
      }
   }

   public static String getPushVersionName() {
      return String.valueOf(110123300);
   }
}
