/*
 * Triggers explicit garbage collections behind a config switch. gcIfDue is throttled by
 * lastGcTime, which both collecting methods update under the class lock. scheduleGc either
 * collects at once or, when PushConfig switch 3 is on, posts a task that first runs
 * MemoryReclaimer for this process and then collects.
 */
package unnamed;

import android.database.sqlite.SQLiteDatabase;

/**
 * 主动GC调度，限制gc最小间隔
 */
public class GcScheduler {
    /**
     * Millisecond time of the last collection by gcNow or gcIfDue. It starts at zero, so the first
     * gcIfDue collects as soon as GC is enabled.
     */
    private static long lastGcTime;

    public static synchronized void gcNow() {
        PushConfig config = PushConfig.getInstance();
        if (!config.isGcEnabled()) {
            return;
        }
        Runtime.getRuntime().gc();
        lastGcTime = System.currentTimeMillis();
        PushLogger.info("gc instantly.");
    }

    public static synchronized void gcIfDue() {
        PushConfig config = PushConfig.getInstance();
        long currentTime = System.currentTimeMillis();
        // Equal elapsed time still skips: with an interval of 60000, a call exactly 60000 ms after
        // the last gc returns without collecting.
        if (!config.isGcEnabled() || currentTime - lastGcTime <= config.getGcInterval()) {
            return;
        }
        SQLiteDatabase.releaseMemory();   // 主动释放数据库内存
        Runtime.getRuntime().gc();
        lastGcTime = currentTime;
        PushLogger.info("call gc finished.");
    }

    /**
     * 开关打开时延迟两分钟回收内存，否则立即gc
     */
    public static void scheduleGc() {
        if (!PushConfig.isSwitchOn(3)) {
            gcNow();
            return;
        }
        // The task runs 120000 ms later on AsyncSeqThread and only takes the class lock when it
        // reaches gcNow.
        AsyncSeqThread.postDelayed(() -> {
            reclaimAndGc();
        }, 120000L);
    }

    private static void reclaimAndGc() {
        MemoryReclaimer.reclaimMemory(android.os.Process.myPid());
        gcNow();
    }
}
