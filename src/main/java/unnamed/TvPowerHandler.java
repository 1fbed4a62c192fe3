/*
 * Reports TV shutdown. On a TV device with the TV power feature enabled, a "str" suspend mode sets
 * tvSuspended and queues a ShutdownReportTask with code 0 on AsyncTaskRunner. The remaining
 * methods send a close-socket reason over the push connection and record shutdown codes in
 * NetRecord.
 */
package unnamed;

import android.content.Context;

public class TvPowerHandler {
    static volatile long lastActiveTime = 0;
    static volatile long lastCheckTime = 0;
    /**
     * Volatile so the value set here is seen by other threads.
     */
    public static volatile boolean tvSuspended = false;
    /**
     * An interruption is logged and not rethrown, so the call simply returns early.
     */
    static void sleepQuietly(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            PushLogger.errorMessage("sleep thread occur InterruptedException.");
        }
    }

    public static void handleTvPowerState(Context ctx) {
        if (!AvailabilityChecker.isTvDevice(ctx)) {
            PushLogger.forceDebug("not tv, ignore");
            return;
        }

        if (!PushConfig.getInstance().isTvPowerEnabled()) {
            return;
        }

        if ("str".equals(SystemPropertyUtils.getString("sys.hw_mc.tvpower.suspend_mode", ""))) {
            PushLogger.forceInfoMessage("tv power suspend mode, report close sock reason shutdown device");
            tvSuspended = true;
            postShutdownReport((byte) 0);
        }
    }

    public static void sendSocketCloseReason(byte reason) {
        // Without a live connection the reason is silently not sent.
        if (ConnectManager.getPushConnection().isConnected()) {
            CloseSocketCmd tvCmd = new CloseSocketCmd(reason);
            ConnectManager.getPushConnection().send(tvCmd);
        }
    }

    public static void postShutdownReport(byte errorCode) {
        AsyncTaskRunner.execute(new ShutdownReportTask(errorCode));
    }

    static void handleShutdownReason(byte errorCode) {
        // Code 0 records 200 and persists the serialized NetRecord, code 1 records 203, and any
        // other code records 204 with value 1. Only code 0 saves the record.
        if (errorCode == 0) {
            NetRecord.add(200, (byte) 0);
            AppContext.getInstance().setNetRecord(NetRecord.serialize());
        } else if (errorCode == 1) {
            NetRecord.add(203, (byte) 0);
        } else {
            NetRecord.add(204, (byte) 1);
        }
    }
}
