package unnamed;

import android.content.pm.PackageManager;
import android.os.Build;

import com.huawei.android.pushagent.PushService;

/**
 * System features read from the Android build and package manager.
 */
public class SystemFeature {
   private SystemFeature() {
   }

   public static boolean isTvDevice() {
      return PushService.getAppContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_LEANBACK);
   }

   /**
    * Android 8 and later restrict starting services of background apps.
    */
   public static boolean isStartRestricted() {
      return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
   }

   public static boolean isSupported() {
      return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
   }
}
