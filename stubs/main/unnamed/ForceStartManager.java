/*
 * Stand-in for the device firmware's power service that the push service tells when it starts an
 * app's service (recordStart) or force-starts an app for a message (recordForceStart). No Android
 * API does this job, and a plain Android device has no such service, so both calls only log and
 * change nothing. The temporary doze allowance itself is made by DozeWhitelistHelper.
 */
package unnamed;

public final class ForceStartManager {

    private ForceStartManager() {
    }

    public static void recordForceStart(String packageName, int categoryType) {
        PushLogger.info("force start of " + packageName + " (category " + categoryType + ") not recorded: no power service");
    }

    public static void recordStart(String packageName, long whitelistMs, boolean ignorePowerSavingModes) {
        PushLogger.info("start of " + packageName + " for " + whitelistMs + "ms not recorded: no power service");
    }
}
