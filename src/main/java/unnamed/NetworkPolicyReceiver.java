/*
 * Applies a system network-policy switch to the push agent, ignoring events for any other package.
 * The switch value is stored first; 0 dispatches a push-off intent, and any other value rechecks
 * the connection.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;

import com.huawei.android.pushagent.PushService;

public class NetworkPolicyReceiver extends PushActionProcessor {
    
    @Override
    public void process(Context context, Intent intent) {
        PushLogger.info("receive network policy change event from system manager.");
        String targetPkg = intent.getStringExtra("packagename");
        if (!"com.huawei.android.pushagent".equals(targetPkg)) {
            return;
        }
        // A missing switch extra reads as 1, so it is treated as on.
        int switchValue = intent.getIntExtra("switch", 1);
        AppContext.getInstance().setPushSwitch(switchValue);
        if (switchValue == 0) {
            // The intent names this app as Remote_Package_Name and carries switch 0, the values
            // PushStopReceiver checks before it stops and reports.
            Intent pushOffIntent = new Intent("com.huawei.intent.action.PUSH_OFF");
            pushOffIntent.setPackage(context.getPackageName());
            pushOffIntent.putExtra("Remote_Package_Name", context.getPackageName());
            pushOffIntent.putExtra("switch", 0);
            PushService.dispatchIntent(pushOffIntent);
        } else {
            ConnectManager.getInstance().checkConnection(context, targetPkg, false);
        }
    }
}
