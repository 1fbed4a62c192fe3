package unnamed;

import android.os.Build;

/**
 * Checks on the build the program runs on.
 */
public class BuildChecker {
   private BuildChecker() {
   }

   public static boolean isAtLeastM() {
      return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
   }

   public static boolean isEventReportSupported() {
      return isAtLeastM();
   }

   public static boolean isHonorDevice() {
      return "HONOR".equalsIgnoreCase(Build.MANUFACTURER);
   }

   public static boolean isSupported() {
      return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
   }

   public static boolean supportsBackgroundLocation() {
      return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
   }

   /**
    * Set by the firmware build that carries the extended push features; a plain build has none.
    */
   public static class PushFeatureFlags {
      public static boolean extended;
   }
}
