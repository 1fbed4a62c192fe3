/*
 * Cleans push state for a package whose data was cleared: it deregisters the package for that user
 * and drops cached data, consent, profiles and the per-user app switch. When the package is the
 * push agent itself, it also updates campaign status and clears form state. It then sends a report
 * intent two seconds later on a sequential thread.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

public class PackageDataClearedReceiver extends PushActionProcessor {

	private static void cleanUserData(Context context, int userId) {
		PushUtils.sendReportIntent(context, userId);
	}

	@Override
	public void process(Context context, Intent intent) {
		PushLogger.forceInfoMessage("package data cleared process.");
		Uri uri = intent.getData();
		Bundle bundle = intent.getExtras();
		if ((uri == null) || (bundle == null)) {
			PushLogger
					.forceWarnMessage("The data or extras of this intent is null.");
			return;
		}
		String pkgName = uri.getSchemeSpecificPart();
		// -1 is the fallback when the intent holds no user, and any negative value stops
		// processing.
		int userId = AdapterFactory.getAdapter().getUserIdFromIntent(intent, -1);
		if (pkgName.isEmpty() || (userId < 0)) {
			PushLogger.forceWarnMessage("The pkgName or userId of this intent is null.");
			return;
		}
		if ("com.huawei.android.pushagent".equals(pkgName)) {
			CampaignMsgManager.onCampaignStatusChanged(userId);
			AsyncSeqThread.postDelayed(() -> cleanUserData(context,
					userId), 2000L);
			FormMessageHandler.clearFormState();
		}
		sendDeregister(pkgName, userId);
		clearUserCache(pkgName, userId);
		ConsentManager.onAppRemoved(context, pkgName, userId);
		ProfileManager.removeProfilesOfUser(pkgName, userId);
		AppSwitchManager.getInstance().removeAppSwitch(
				PushUtils.appendUserId(pkgName, userId));
	}
}
