/*
 * Answers a network-detection request: collects network names and matching info into two lists and
 * broadcasts them to the detection-repair package. The broadcast goes to the user given by the
 * request's userId extra, defaulting to user 0.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;

public class HeartbeatDetectReceiver extends PushActionProcessor {

	@Override
	public void process(Context context, Intent intent) {
		ArrayList<String> netNames = new ArrayList<>();
		ArrayList<String> netInfos = new ArrayList<>();
		NetworkInfoCollector.getInstance().collectNetworkInfo(netNames,
				netInfos);
		Intent broadcastIntent = new Intent("com.huawei.android.push.intent.REPLY_NAT");
		broadcastIntent.setPackage(PackageHelper.getDetectRepairPackage());
		broadcastIntent.putStringArrayListExtra("netName", netNames);
		broadcastIntent.putStringArrayListExtra("netInfo", netInfos);
		PushUtils.sendBroadcastToUser(context, broadcastIntent,
				intent.getIntExtra("userId", 0));
		PushLogger.info("Send Heartbeat broadcast to detection engine success");
	}
}
