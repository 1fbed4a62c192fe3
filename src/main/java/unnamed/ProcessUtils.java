package unnamed;

import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;

/**
 * Process and device checks. The maker's firmware answers some of these from its own features;
 * here each is answered from the Android API, or as a plain device without those extras would.
 */
public class ProcessUtils {
   private static final String PUSH_PACKAGE = "com.huawei.android.pushagent";

   private ProcessUtils() {
   }

   /**
    * The Android UI mode type of the device (Configuration.UI_MODE_TYPE_*).
    */
   public static int getHardwareType(Context context) {
      return context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_TYPE_MASK;
   }

   public static boolean isPushProcessRunning(Context context) {
      return PushUtils.isProcessRunning(context, PUSH_PACKAGE, PUSH_PACKAGE, UserIdUtils.getCurrentUserId());
   }

   public static boolean isPushProcessForeground(Context context) {
      return PushUtils.isProcessForeground(context, PUSH_PACKAGE, UserIdUtils.getCurrentUserId());
   }

   public static boolean isHarmonyPlatform(Context context) {
      return false;
   }

   /**
    * The main process carries the package name; other processes of the app do not.
    */
   public static boolean isMainProcess(Context context) {
      return context.getPackageName().equals(Application.getProcessName());
   }

   /**
    * Push is available when the push agent package is installed for the current user.
    */
   public static boolean isPushAvailable(Context context) {
      return PushUtils.checkPackageInstalled(context, PUSH_PACKAGE, UserIdUtils.getCurrentUserId()) == 1;
   }

   public static boolean isForceStartAllowed(Context context) {
      return false;
   }

   public static boolean isInkScreenPad() {
      return false;
   }
}
