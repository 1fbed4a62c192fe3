package unnamed;

import android.os.Build;

/**
 * Capability flags of the device. The maker's firmware answers these from its own OS version and
 * features; here each is answered as a plain Android device without those extras would, or from
 * the Android build where Android has the same notion.
 */
public class DeviceFeature {
   private DeviceFeature() {
   }

   public static boolean isHigherVersion() {
      return false;
   }

   public static boolean isEmuiAbove10() {
      return false;
   }

   /**
    * True: without the maker's ServiceManagerEx and Bastet, the platform ServiceManager is used and
    * the Bastet address rule does not apply.
    */
   public static boolean isCustomizedDevice() {
      return true;
   }

   /**
    * Android 12 added the reason code argument of addPowerSaveTempWhitelistApp.
    */
   public static boolean isDozeExtended() {
      return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S;
   }

   public static boolean isServiceStartSupported() {
      return false;
   }

   public static boolean isStickySupported() {
      return false;
   }

   public static boolean isHmsOobeSupported() {
      return false;
   }

   public static boolean isSpecialDevice() {
      return false;
   }

   public static boolean isNewVersionPush() {
      return false;
   }

   public static boolean isSkipOobeCheck() {
      return false;
   }

   /**
    * Beyond UserManager.supportsMultipleUsers(), which PushUtils asks first.
    */
   public static boolean isMultiUserSupportedByDevice() {
      return false;
   }

   public static boolean isForceStartSupported() {
      return false;
   }

   public static boolean isCampaignRestricted() {
      return false;
   }

   public static String getOsReleaseVersion() {
      return Build.VERSION.RELEASE;
   }

   public static class HarmonyOs {
      public static final String VERSION = "";
   }

   /**
    * An empty value turns campaign messages off.
    */
   public static class Config {
      public static final String value = "";
   }

   public static class Flags {
      public static final boolean liveNotifySupported = false;
   }
}
