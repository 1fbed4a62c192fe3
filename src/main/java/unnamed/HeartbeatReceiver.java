/*
 * Handles the heartbeat alarm and the heartbeat-response timeout. On a heartbeat alarm with a
 * network, it sends a heartbeat and schedules the next one when connected, or reconnects
 * otherwise; the delay check feeds that scheduling. Every call ends with a GC check, whatever the
 * action.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;

public class HeartbeatReceiver extends PushActionProcessor {

	/**
	 * Example: expected at 1,000 ms and handled at 12,500 ms gives a delay of 11,500 ms, above
	 * 10,000, so true. A missing extra reads as 0 and is never counted as delayed.
	 */
	private boolean isAlarmTriggerDelayed(Intent intent) {
		try {
			long triggerTime = intent.getLongExtra("expectTriggerTime", 0L);
			long delay = System.currentTimeMillis() - triggerTime;
			if ((0L < triggerTime) && (delay > 10000L)) {
				PushLogger.forceInfoMessage(intent.getAction()
						+ " alarm trigger is delayed, expectTriggerTime:"
						+ triggerTime + ", delay time:" + delay);
				return true;
			}
		} catch (Exception e) {
			PushLogger.errorMessage("valid alarm trigger time exception.");
		}
		return false;
	}

	@Override
	public void process(Context context, Intent intent) {
		boolean delayed = isAlarmTriggerDelayed(intent);
		String action = intent.getAction();
		if ("com.huawei.android.push.intent.HEARTBEAT_RSP_TIMEOUT"
				.equals(action)) {
			boolean isSendHeartOffSet = intent.getBooleanExtra(
					"isSendHeartOffSet", false);
			HeartbeatManager.getInstance()
					.onHeartbeatRspTimeout(isSendHeartOffSet);
		} else if ("com.huawei.push.alarm.HEARTBEAT".equals(action)) {
			int netType = NetworkStateMonitor.getInstance().getNetType();
			if (netType != -1) {
				if (ConnectManager.getPushConnection().isConnected()) {
					PushLogger.forceInfoMessage("heartbeatArrive, send heart beat");
					HeartbeatManager.getInstance().sendHeartbeat(false);
					HeartbeatManager.getInstance().scheduleHeartbeat(delayed);
				} else {
					ServiceManager.getInstance().connectPushServer(null);
				}
			}
			CampaignMsgManager.notifyTimedReminder(context);
		}
		GcScheduler.gcIfDue();
	}
}
