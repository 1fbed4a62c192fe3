/*
 * Stops the push service when asked for this app: it resets the connection with code 270 and stops
 * Bastet when it is not running.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;

import com.huawei.android.pushagent.PushService;

public class PushStopReceiver extends PushActionProcessor {

	@Override
	public void process(Context context, Intent intent) {
		String remotePkgName = intent.getStringExtra("Remote_Package_Name");
		if ((remotePkgName == null)
				|| (!remotePkgName.equals(context.getPackageName()))) {
			PushLogger.error("not me, need not stop push service!");
			return;
		}
		// Switch 0, as sent when the network policy turns push off, is reported and recorded with
		// code 205.
		if (intent.getIntExtra("switch", 1) == 0) {
			StatisticsReporter.reportEvent(205);
			NetRecord.add(205, (byte) 0);
		}
		ConnectManager.getInstance().resetWithCode(270);
		if (!BastetManager.getInstance().isBastetRunning()) {
			BastetManager.getInstance().stopBastet();
		}
		PushService.stopPushService();
	}
}
