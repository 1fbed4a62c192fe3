/*
 * Stand-in for the device firmware's capability flags. The maker's firmware answers these from its
 * own OS version and features; here each is read from a system property (device.feature.*, and
 * device.os_release_version, device.harmony_os_version; see the README), so a run or a test can
 * play a device that has the feature. Without the property each is answered as a plain Android
 * device without those extras would, or from the Android build where Android has the same notion.
 * The nested classes' values are read once, when first used, as the firmware's are fixed at boot.
 */
package unnamed;

import android.os.Build;

public class DeviceFeature {
   private DeviceFeature() {
   }

   private static boolean feature(String name, boolean plainPhone) {
      return SystemPropertyUtils.getBoolean("device.feature." + name, plainPhone);
   }

   public static boolean isHigherVersion() {
      return feature("higher_version", false);
   }

   public static boolean isEmuiAbove10() {
      return feature("emui_above_10", false);
   }

   /**
    * True: without the maker's ServiceManagerEx and Bastet, the platform ServiceManager is used and
    * the Bastet address rule does not apply.
    */
   public static boolean isCustomizedDevice() {
      return feature("customized_device", true);
   }

   /**
    * Android 12 added the reason code argument of addPowerSaveTempWhitelistApp.
    */
   public static boolean isDozeExtended() {
      return feature("doze_extended", Build.VERSION.SDK_INT >= Build.VERSION_CODES.S);
   }

   public static boolean isServiceStartSupported() {
      return feature("service_start", false);
   }

   public static boolean isStickySupported() {
      return feature("sticky", false);
   }

   public static boolean isHmsOobeSupported() {
      return feature("hms_oobe", false);
   }

   public static boolean isSpecialDevice() {
      return feature("special_device", false);
   }

   public static boolean isNewVersionPush() {
      return feature("new_version_push", false);
   }

   public static boolean isSkipOobeCheck() {
      return feature("skip_oobe_check", false);
   }

   /**
    * Beyond UserManager.supportsMultipleUsers(), which PushUtils asks first.
    */
   public static boolean isMultiUserSupportedByDevice() {
      return feature("multi_user", false);
   }

   public static boolean isForceStartSupported() {
      return feature("force_start", false);
   }

   public static boolean isCampaignRestricted() {
      return feature("campaign_restricted", false);
   }

   public static String getOsReleaseVersion() {
      return SystemPropertyUtils.getString("device.os_release_version", Build.VERSION.RELEASE);
   }

   public static class HarmonyOs {
      public static final String VERSION = SystemPropertyUtils.getString("device.harmony_os_version", "");
   }

   /**
    * An empty value turns campaign messages off.
    */
   public static class Config {
      public static final String value = SystemPropertyUtils.getString("device.feature.campaign_config", "");
   }

   public static class Flags {
      public static final boolean liveNotifySupported = feature("live_notify", false);
   }
}
