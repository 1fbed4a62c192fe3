/*
 * Cleans push state after a package is removed, taking the package name from the intent's data URI
 * and the user from the intent (user 0 by default). Version caches are refreshed for every
 * removal, including updates. The rest of the cleanup runs only when the removal is not a replace
 * that keeps data.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

public class PackageRemovedReceiver extends PushActionProcessor {

	private static void cleanUserData(Context context, int userId) {
		PushUtils.sendReportIntent(context, userId);
	}

	@Override
	public void process(Context context, Intent intent) {
		Uri uri = intent.getData();
		String pkgName;
		if (uri != null) {
			pkgName = uri.getSchemeSpecificPart();
		} else {
			pkgName = "";
		}
		if (TextUtils.isEmpty(pkgName)) {
			return;
		}
		int userId = AdapterFactory.getAdapter().getUserIdFromIntent(intent, 0);
		StickyMaterialManager.checkUpgradeVersion(pkgName, userId);
		PackageHelper.resetVersionCache(pkgName);
		// Absent extras count as data removed and not replacing. Example: an app update sends
		// REPLACING true with DATA_REMOVED false, so only the version checks above run.
		boolean removeData = intent.getBooleanExtra("android.intent.extra.DATA_REMOVED", true);
		boolean isReplacing = intent.getBooleanExtra("android.intent.extra.REPLACING", false);
		if ((!removeData) && (isReplacing)) {
			return;
		}
		StringBuilder logBuilder = new StringBuilder(128);
		logBuilder.append(pkgName).append(" removed: isRemoveData=").append(removeData).append(",isReplacing=");
		logBuilder.append(isReplacing).append(",userId=").append(userId);
		if ("com.huawei.android.pushagent".equals(pkgName)) {
			logBuilder.append(",preset version=").append(PackageHelper.getPushAgentVersionCode());
		}
		PushLogger.info(logBuilder.toString());
		sendDeregister(pkgName, userId);
		clearUserCache(pkgName, userId);
		ProfileManager.removeProfilesOfUser(pkgName, userId);
		ConsentManager.onAppRemoved(context, pkgName, userId);
		SwitchCacheManager.getInstance().removeSwitchData(pkgName, userId, removeData);
		NotificationCtrlManager.deleteNotificationCtrl(pkgName);
		if ("com.huawei.android.pushagent".equals(pkgName)) {
			CampaignMsgManager.onCampaignStatusChanged(userId);
			AsyncSeqThread.postDelayed(() -> cleanUserData(context, userId), 2000L);
			FormMessageHandler.clearFormState();
		}
	}
}
