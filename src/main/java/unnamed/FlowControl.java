/*
 * Rate-limits upstream messages per package and user using a stored record of the form
 * "timestamp_count". checkFlowLimit returns true when a message is over the limit. A missing,
 * malformed or out-of-window record restarts the count at 1 with the current time.
 */
package unnamed;

import android.text.TextUtils;

public abstract class FlowControl {

    public static boolean checkFlowLimit(String pkgName, int userId) {
        long now = System.currentTimeMillis();
        String record = PushUpStreamStore.getInstance().getUpStream(pkgName, userId);
        // 没有记录，默认是第一次
        if (TextUtils.isEmpty(record)) {
            recordFlowRecord(1, now, pkgName, userId);
            return false;
        }

        String[] recordInfo = record.split("_");
        // 记录格式是否合法
        if (recordInfo.length != 2) {
            recordFlowRecord(1, now, pkgName, userId);
            return false;
        }

        long recordTs = IntUtils.parseLong(recordInfo[0], 0L);
        int msgCount = IntUtils.parseInt(recordInfo[1], 0);
        if (Math.abs(now - recordTs) > PushConfig.getInstance().getUpStreamFlowPeriod() * 1000L) {
            // 超过单位时间，默认是第一次
            recordFlowRecord(1, now, pkgName, userId);
            return false;
        }

        if (++msgCount > PushConfig.getInstance().getUpStreamFlowLimit()) {
            PushLogger.forceInfoMessage("Get Flow Control, pkgName = " + pkgName);
            return true;
        }
        // The window start stays at the first message's time, so the window does not slide.
        // Example: with a limit of 5, a stored count of 5 becomes 6 and the message is refused
        // without updating the record.
        recordFlowRecord(msgCount, recordTs, pkgName, userId);
        return false;
    }

    private static void recordFlowRecord(int msgCount, long recordTime, String pkgName, int userId) {
        PushUpStreamStore.getInstance().saveUpStream(pkgName, userId, recordTime, msgCount);
    }

}
