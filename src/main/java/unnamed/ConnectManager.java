/*
 * Singleton that keeps the push connection alive or tears it down. checkConnection probes a live
 * channel or asks ServiceManager to reconnect. detectChannel sends a probe at most once a minute
 * unless forced. resetWithCode cancels the reconnect, heartbeat and response alarms before
 * disconnecting with a reason code. shouldSkipConnect tells callers to skip connecting when no app
 * token exists, or when a watch device is connected to its phone over Bluetooth, and it drops any
 * existing connection in those cases.
 */
package unnamed;

import android.content.Context;
import android.os.SystemClock;

import com.huawei.android.pushagent.PushService;

public class ConnectManager {
    private static volatile ConnectManager instance;
    private Context context;
    /**
     * elapsedRealtime of the last probe, or of the last received message if that is newer; read
     * and written only under the class lock in detectChannel.
     */
    private long lastDetectTime = 0L;

    /**
     * Guarded by the instance lock through its synchronized getter and setter, which is a
     * different lock from the class lock used in detectChannel.
     */
    private short lockState = 1;

    private boolean detecting = false;

    private ConnectManager(Context context) {
        this.context = context;
    }

    private void cancelDelayAlarms() {
        PushLogger.forceDebug("enter ConnectMgr:cancelDelayAlarm");

        AlarmScheduler.cancelAlarm(context, "com.huawei.action.CONNECT_PUSHSRV");

        AlarmScheduler.cancelAlarm(context, "com.huawei.android.push.intent.HEARTBEAT_RSP_TIMEOUT");
        AlarmScheduler.cancelAlarm(context, "com.huawei.push.alarm.HEARTBEAT");

        AlarmScheduler.cancelAlarm(context, "com.huawei.android.push.intent.RESPONSE_FAIL");
    }

    public static ConnectManager getInstance() {
        // Double-checked locking; the volatile field makes the fully built instance visible to
        // other threads.
        if (instance == null) {
            synchronized (ConnectManager.class) {
                if (instance == null) {
                    instance = new ConnectManager(PushService.getAppContext());
                }
            }
        }
        return instance;
    }

    public static PushConnection getPushConnection() {
        return PushConnection.getInstance();
    }

    public void checkConnection(final Context context, final String pkgName, boolean aggressively) {
        // Does nothing until isOobeCompleteOrAgreed passes; the check uses the stored app context,
        // not the context parameter.
        if (!PushUtils.isOobeCompleteOrAgreed(this.context, pkgName)) {
            return;
        }

        // 判断网络是否可用
        int netType = NetworkStateMonitor.getInstance().getNetType();
        // A net type of -1 means no network, so neither a probe nor a reconnect is attempted.
        if (netType == -1) {
            PushLogger.forceInfoMessage("check push connection is not exist for no network.");
            return;
        }
        // A live channel is probed, throttled unless aggressively is set. Otherwise a reconnect happens only
        // when enabled and no connection object exists.
        if (getPushConnection().isConnected()) {
            ConnectManager.getInstance().detectChannel(aggressively);
        } else if (PushConfig.getInstance().isReconnectEnabled() && !getPushConnection().hasConnection()) {
            PushLogger.forceInfoMessage("check push connection is not exist, reconnect it.");
            ServiceManager.getInstance().connectPushServer(pkgName);
        }
        // Runs after either branch, including when the channel was already connected.
        if (ConnectionChecker.getInstance().isEnabled()) {
            ConnectionChecker.getInstance().check(pkgName);
        }
    }

    /**
     * 检测是否应跳过建链
     */
    public boolean shouldSkipConnect() {
        // disconnect when no token
        if (!TokenManager.hasAnyToken()) {
            // The missing-token case reports event 82 and disconnects with code 262; returning
            // true stops the caller from connecting.
            StatisticsReporter.reportEvent(82);
            ConnectManager.getInstance().resetWithCode(262);
            PushLogger.info("not exist app token");
            return true;
        }

        if (AvailabilityChecker.isWatchDevice(context) && WatchConnectionMonitor.getInstance().isBluetoothConnected()) {
            PushLogger.info("harmon watch bluetooth connected to phone");
            // Only an existing connection is torn down, and true is returned either way, so no new
            // connection starts while the watch is linked.
            if (getPushConnection().hasConnection()) {
                StatisticsReporter.reportEvent(83);
                NetRecord.add(83, (byte) 0);
                ConnectManager.getInstance().resetWithCode(263);
            }
            return true;
        }
        return false;
    }

    public void disconnectIfNeeded() {
        if (getPushConnection().isConnected()) {
            getPushConnection().disconnect(-1);
            // The control channel is marked disconnected only if a connection was live, but it is
            // released in every case.
            ControlChannelManager.getInstance().setConnected(false);
        }

        ControlChannelManager.getInstance().release();
    }

    public boolean isDetecting() {
        return detecting;
    }

    public synchronized int getLockState() {
        return lockState;
    }

    public void detectChannel(boolean aggressively) {
        // Only the timestamp check and update run under the class lock; the send runs outside it,
        // so a slow send does not block other callers.
        synchronized (ConnectManager.class) {
            long now = SystemClock.elapsedRealtime();
            long lastMessageTime = PushConnection.getInstance().getLastMessageTime();

            // A received message counts as a recent detect. If a message arrived 30 s ago, a
            // non-aggressive call now returns early, and the next probe is allowed 60 s after that
            // message.
            if (lastDetectTime < lastMessageTime) {
                PushLogger.forceDebug("assign channel detect time as last msg received time.");
                lastDetectTime = lastMessageTime;
            }

            if (!aggressively) {
                if (Math.abs(now - lastDetectTime) < 60000L) {
                    PushLogger.forceInfoMessage("Since last channel detect less than 1 min, need not detect.");
                    return;
                }
            }

            // Set before the command is sent, so a send that fails still starts the one-minute
            // window.
            lastDetectTime = now;
        }

        EncryptedCmd detectCmd = new EncryptedCmd(aggressively);
        PushConnection.getInstance().send(detectCmd);
    }

    public void setDetecting(boolean detecting) {
        this.detecting = detecting;
    }

    public void resetWithCode(int detailCode) {
        // 清除所有的延迟闹钟
        cancelDelayAlarms();
        // The alarms are cancelled first, so no scheduled reconnect or heartbeat timeout fires
        // against the closed connection.
        PushConnection.getInstance().disconnect(detailCode);
    }

    public synchronized void setLockState(int state) {
        PushLogger.info("setLockState:" + state);
        // Narrowed to short, so the int argument is truncated to its low 16 bits.
        lockState = (short) state;
    }

}
