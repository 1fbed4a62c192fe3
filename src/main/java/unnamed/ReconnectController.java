package unnamed;

import android.content.Intent;

import com.huawei.android.pushagent.PushService;

/**
 * The pending reconnect after a socket loss: the CONNECT_PUSHSRV alarm, armed with a delay that
 * grows with each failed attempt in a row. Enabling arms the next attempt; disabling cancels it
 * and starts the delays over, as after a successful connect.
 */
public class ReconnectController {
    /**
     * Milliseconds before attempt 1, 2, ...; the last delay repeats. Example: the third loss in a
     * row waits 60000 ms.
     */
    static final long[] RETRY_DELAYS = {5000L, 30000L, 60000L, 120000L, 300000L};

    private static final String ACTION_CONNECT = "com.huawei.action.CONNECT_PUSHSRV";

    private static final ReconnectController INSTANCE = new ReconnectController();

    private int attempts;

    // Wall-clock millis at which the armed alarm fires; 0 when none is armed.
    private long pendingUntil;

    private ReconnectController() {
    }

    public static ReconnectController getInstance() {
        return INSTANCE;
    }

    public synchronized void setEnabled(boolean enabled) {
        if (enabled) {
            long delay = RETRY_DELAYS[Math.min(attempts, RETRY_DELAYS.length - 1)];
            attempts++;
            pendingUntil = System.currentTimeMillis() + delay;
            PushLogger.forceInfoMessage("reconnect attempt " + attempts + " in " + delay + " ms");
            AlarmScheduler.setExactAlarm(PushService.getAppContext(), new Intent(ACTION_CONNECT), delay);
        } else {
            attempts = 0;
            pendingUntil = 0L;
            AlarmScheduler.cancelAlarm(PushService.getAppContext(), ACTION_CONNECT);
        }
    }

    /**
     * True while an armed reconnect alarm has not yet come due.
     */
    public synchronized boolean hasReconnectTask() {
        return pendingUntil > System.currentTimeMillis();
    }
}
