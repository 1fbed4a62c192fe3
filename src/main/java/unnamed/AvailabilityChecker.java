package unnamed;

import android.app.NotificationManager;
import android.app.UiModeManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.telephony.TelephonyManager;

/**
 * Device checks. The maker's firmware answers some of these from its own settings; here each is
 * answered from the Android API, or as a plain phone without those extras would.
 */
public class AvailabilityChecker {
   private AvailabilityChecker() {
   }

   /**
    * 2 when the host package com.huawei.hms is installed, 0 otherwise (PackageHelper maps the status to the
    * host package).
    */
   public static int getStatus(Context context) {
      try {
         context.getPackageManager().getPackageInfo("com.huawei.hms", 0);
         return 2;
      } catch (PackageManager.NameNotFoundException e) {
         return 0;
      }
   }

   public static boolean isAvailable() {
      return true;
   }

   public static boolean isAvailable(Context context) {
      return context != null;
   }

   public static boolean isEnabled(Context context) {
      return context != null;
   }

   public static boolean isChinaRom() {
      return false;
   }

   public static boolean hasNotificationRight(Context context) {
      NotificationManager manager = context.getSystemService(NotificationManager.class);
      return manager != null && manager.areNotificationsEnabled();
   }

   public static boolean isPhone(Context context) {
      TelephonyManager telephony = context.getSystemService(TelephonyManager.class);
      return telephony != null && telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
   }

   public static boolean isSupportedDevice(Context context) {
      return isPhone(context);
   }

   public static boolean isTvDevice(Context context) {
      UiModeManager uiModeManager = context.getSystemService(UiModeManager.class);
      return uiModeManager != null
         && uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION;
   }

   public static boolean isWatchDevice(Context context) {
      return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_WATCH);
   }
}
