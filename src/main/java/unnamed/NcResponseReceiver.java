/*
 * Handles responses from the notification component, branching on the notify_info_type extra.
 * Types 1, 3 and 4 hand their extras to campaign, form or app-config handlers and return before
 * any package check. Type 2 needs a package name, a campaign extension and a BI url; it then
 * records an app-launch entry on a background task once the target app's process is seen running.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.huawei.android.pushagent.database.dao.PushMsgLaunchAppInfo;

public class NcResponseReceiver extends PushActionProcessor {

	/**
	 * Checks up to five times, sleeping 0, 1, 2, 3 and 4 seconds before each check, about ten
	 * seconds in all. The first check that finds the process running inserts the record and stops;
	 * if none does, nothing is stored. An interrupt ends the wait without inserting.
	 */
	private static void insertLaunchAppInfoWithRetry(Context context,
			String pkgName, int userId, String biUrl, String msgExt) {
		for (int retry = 0; retry < 5; retry++) {
			try {
				Thread.sleep(retry * 1000L);
			} catch (InterruptedException e) {
				PushLogger.forceError(
						"NC broadcast response with InterruptedException", e);
				return;
			}
			if (PushUtils.isProcessRunning(context, pkgName, pkgName, userId)) {
				PushMsgLaunchAppInfo launchInfo = new PushMsgLaunchAppInfo();
				launchInfo.setPkgName(pkgName);
				launchInfo.setBiUrl(biUrl);
				launchInfo.setMsgExt(msgExt);
				launchInfo.setCreateTime(System.currentTimeMillis());
				DbUtils.insert(launchInfo);
				PushLogger.forceInfoMessage("insert app launch info");
				return;
			}
		}
	}

	private void postLaunchAppInfo(Context context, String pkgName,
			String biUrl, String msgExt, int userId) {
		AsyncTaskRunner.execute(() -> insertLaunchAppInfoWithRetry(context,
				pkgName, userId, biUrl, msgExt));
	}

	@Override
	public void process(Context context, Intent intent) {
		int notifyType = intent.getIntExtra("notify_info_type", 0);
		PushLogger.forceDebug("receive nc response broadcast, type="
				+ notifyType);
		if (notifyType == 1) {
			CampaignReminderConfig.getInstance().updateStatus(
					intent.getIntExtra("campDbStatus", 0),
					intent.getLongExtra("earlyExpTs", 0L));
			return;
		}
		if (notifyType == 3) {
			FormMessageHandler.parseFormResponse(intent);
			return;
		}
		if (notifyType == 4) {
			NotificationCtrlManager.updateAppConfig(intent
					.getStringExtra("appConfig"));
			return;
		}
		String pkgName = intent.getStringExtra("packageName");
		if (TextUtils.isEmpty(pkgName)) {
			PushLogger.error("pkg name is empty from nc extras");
			return;
		}
		if (notifyType == 2) {
			String campaignExt = intent.getStringExtra("campaignExt");
			String biUrl = intent.getStringExtra("biUrl");
			if (!TextUtils.isEmpty(campaignExt) && !TextUtils.isEmpty(biUrl)) {
				postLaunchAppInfo(context, pkgName, biUrl, campaignExt,
						intent.getIntExtra("userId", 0));
			}
		}
	}
}
