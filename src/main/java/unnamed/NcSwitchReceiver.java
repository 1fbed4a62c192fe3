/*
 * Reacts to notification-switch events: a change triggers a new switch status report, and a report
 * timeout is passed on to the cache manager as a failed result.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;

public class NcSwitchReceiver extends PushActionProcessor {

	@Override
	public void process(Context context, Intent intent) {
		String action = intent.getAction();
		if ("com.huawei.push.intent.NC_SWITCH_CHANGED".equals(action)) {
			SwitchCacheManager.getInstance().reportSwitchStatus();
			return;
		}
		if ("com.huawei.push.intent.NC_SWITCH_RSP_TIMEOUT".equals(action)) {
			PushLogger.warn("notification switch status report timeout");
			SwitchCacheManager.getInstance().onReportResult(false);
		}
	}
}
