package unnamed;

import android.content.Context;
import android.content.Intent;

import com.huawei.android.pushagent.PushService;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The heartbeat of the push connection. The HEARTBEAT alarm sends a heartbeat (0x46, or 0x54
 * with the device status when PowerStatus is on) and arms the next one; each heartbeat arms
 * HEARTBEAT_RSP_TIMEOUT, which the server's reply (0x47/0x55) cancels. Without a reply the
 * connection is reset and made again.
 */
public class HeartbeatManager {
    private static final String ACTION_HEARTBEAT = "com.huawei.push.alarm.HEARTBEAT";

    private static final String ACTION_RSP_TIMEOUT = "com.huawei.android.push.intent.HEARTBEAT_RSP_TIMEOUT";

    // Milliseconds between heartbeats.
    private static final long HEARTBEAT_INTERVAL = 300000L;

    // A heartbeat sent more than this after its planned time went out late.
    private static final long OFFSET_LIMIT = 10000L;

    private static final HeartbeatManager INSTANCE = new HeartbeatManager();

    // Wall-clock millis at which the armed heartbeat is due; 0 when none is armed.
    private volatile long nextHeartbeatTime;

    // By NatHelper's network key: the heartbeat interval in use and whether the last heartbeat on
    // that network was answered.
    private final Map<String, String> natInfos = new ConcurrentHashMap<>();

    private HeartbeatManager() {
    }

    public static HeartbeatManager getInstance() {
        return INSTANCE;
    }

    /**
     * Every frame from the server; receivedTime is elapsedRealtime.
     */
    public void onMessageReceived(int cmdId, long receivedTime) {
        PushLogger.forceDebug("frame 0x" + Integer.toHexString(cmdId) + " received at " + receivedTime);
    }

    /**
     * The server answered: registered true for the register result, false for a heartbeat reply.
     */
    public void onServerResponse(boolean registered) {
        PushLogger.forceInfoMessage(registered ? "register response received" : "heartbeat response received");
        if (!registered) {
            recordHeartbeat(true);
        }
    }

    private void recordHeartbeat(boolean answered) {
        int netType = NetworkStateMonitor.getInstance().getNetType();
        String netKey = NatHelper.getInstance().getNetworkNatKey(PushService.getAppContext(), netType);
        natInfos.put(netKey, "{\"heartbeatInterval\":" + HEARTBEAT_INTERVAL + ",\"answered\":" + answered + "}");
    }

    /**
     * The heartbeat record of this network, e.g. {"heartbeatInterval":300000,"answered":true}; ""
     * while none of its heartbeats was answered or timed out.
     */
    public String getNatInfo(String netKey) {
        String info = natInfos.get(netKey);
        return info == null ? "" : info;
    }

    /**
     * No reply came to the last heartbeat: the channel is dead, so it is reset as on a server
     * response timeout (266) and made again. isSendHeartOffSet says the heartbeat went out late.
     */
    public void onHeartbeatRspTimeout(boolean isSendHeartOffSet) {
        PushLogger.forceWarnMessage("heartbeat response timeout, heartbeat sent late: " + isSendHeartOffSet);
        recordHeartbeat(false);
        ConnectManager.getInstance().resetWithCode(266);
        ServiceManager.getInstance().restart(null);
    }

    /**
     * toPowerGenie false sends a heartbeat to the server. True would hand the heartbeat to the
     * firmware's power manager, which this device lacks.
     */
    public void sendHeartbeat(boolean toPowerGenie) {
        if (toPowerGenie) {
            PushLogger.forceDebug("no power genie to update heartbeat");
            return;
        }
        Context context = PushService.getAppContext();
        long planned = nextHeartbeatTime;
        boolean isSendHeartOffSet = planned > 0L && System.currentTimeMillis() - planned > OFFSET_LIMIT;
        // Armed before sending: the reply may come back before send returns, and it cancels this.
        Intent timeout = new Intent(ACTION_RSP_TIMEOUT);
        timeout.putExtra("isSendHeartOffSet", isSendHeartOffSet);
        AlarmScheduler.setExactAlarm(context, timeout, PushConfig.getInstance().getReadTimeout() * 1000L);
        if (!PushConnection.getInstance().send(new ExtHeaderMsg((byte) getExtFlag()))) {
            AlarmScheduler.cancelAlarm(context, ACTION_RSP_TIMEOUT);
            return;
        }
        PushLogger.forceInfoMessage("heartbeat sent to server");
    }

    /**
     * Arms the next HEARTBEAT. delayed says the alarm that led here fired late.
     */
    public void scheduleHeartbeat(boolean delayed) {
        if (delayed) {
            PushLogger.forceInfoMessage("heartbeat alarm was delayed");
        }
        nextHeartbeatTime = System.currentTimeMillis() + HEARTBEAT_INTERVAL;
        AlarmScheduler.setExactAlarm(PushService.getAppContext(), new Intent(ACTION_HEARTBEAT), HEARTBEAT_INTERVAL);
    }

    /**
     * Starts the heartbeat: one now when connected, then the alarm. Without a connection the alarm
     * still runs, and HeartbeatReceiver then connects.
     */
    public void startHeartbeat() {
        if (PushConnection.getInstance().isConnected()) {
            sendHeartbeat(false);
        }
        scheduleHeartbeat(false);
    }

    public void stop() {
        nextHeartbeatTime = 0L;
        AlarmScheduler.cancelAlarm(PushService.getAppContext(), ACTION_HEARTBEAT);
        AlarmScheduler.cancelAlarm(PushService.getAppContext(), ACTION_RSP_TIMEOUT);
    }

    /**
     * The flag byte of the heartbeat header. Non-zero would also append that header to the
     * register message; no code sets one.
     */
    public int getExtFlag() {
        return 0;
    }
}
