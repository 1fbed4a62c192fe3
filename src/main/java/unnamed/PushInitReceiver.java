/*
 * Runs the push agent's startup sequence. The file logger comes first, then service init, cleanup
 * and report scheduling, heartbeat and services. A push-server connection follows unless skipping
 * is advised, and Bastet setup comes last. shouldSkipConnect is read before heartbeats and
 * services start, and the connected check for the task query comes before this method's own
 * connect request.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;

public class PushInitReceiver extends PushActionProcessor {

	private void updateHeartbeatToPowerGenie() {
		PushLogger.forceInfoMessage("after load new heartbeat, check if need update heartbeat to power genie");
		HeartbeatManager.getInstance().sendHeartbeat(true);
	}

	@Override
	public void process(Context context, Intent intent) {
		PushLogger.getInstance().initFileLogger();
		ServiceManager.getInstance().initialize();
		CampaignShield.calcShieldStatus(PushConfig.getInstance().getShieldCampaignPackages(), true);
		PushUtils.sendReportIntent(context, UserIdUtils.getCurrentUserId());
		StatisticsReporter.reportStartup();
		WiseTaskManager.refreshAwarenessTasks(context);
		CachedMessageManager.deleteAppMessages(null, UserIdUtils.getCurrentUserId(), null, 1);
		EventReporter.scheduleCleanup();
		HistoryMsgManager.scheduleExpiredCleanup();
		if (BackupTokenMigrator.isBelongIdMismatch()) {
			RegionQueryHelper.getInstance().query("", 2);
		}
		NcIntentSender.reportLaunchInfo(context);
		boolean skipConnect = ConnectManager.getInstance().shouldSkipConnect();
		StatisticsReporter.reportEvent(33,StatisticsReporter.buildEventInfo("", 1, 0, intent.getLongExtra("costTime", 0L)));
		HeartbeatManager.getInstance().startHeartbeat();
		ServiceManager.getInstance().startServices();
		// Sends a heartbeat with true only after the heartbeat has been started above.
		updateHeartbeatToPowerGenie();
		if (ConnectManager.getPushConnection().isConnected()) {
			WiseTaskManager.sendQueryRequest();
		}
		PhoneStateMonitor.startMonitor();
		// Skipped as shouldSkipConnect answered: with no app token, an app's token request connects.
		if (!skipConnect) {
			ServiceManager.getInstance().connectPushServer(null);
		}
		// When Bastet is neither allowed nor running, it is stopped and the plain heartbeat is
		// scheduled with delayed set to false.
		if ((!PushUtils.isBastetAllowed()) && (!BastetManager.getInstance().isBastetRunning())) {
			PushLogger.info("TRS disable bastet");
			BastetManager.getInstance().stopBastet();
			HeartbeatManager.getInstance().scheduleHeartbeat(false);
		}
		BastetInitializer.initialize();
		if ((BuildChecker.PushFeatureFlags.extended) || (PushFeatureFlags.supportsPushExtended())) {
			NotificationCtrlManager.sendNcExtensionBroadcast("");
		}
	}
}
