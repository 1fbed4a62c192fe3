/*
 * Handles a reconnect attempt. If the push connection is already up, it switches the reconnect
 * controller off; otherwise it restarts the service only when a network type is known.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;

public class ConnectionRetryProcessor extends PushActionProcessor {
    @Override
    public void process(Context ctx, Intent intent) {
        if (ConnectManager.getPushConnection().isConnected()) {
            ReconnectController.getInstance().setEnabled(false);
            return;
        }
        int netType = NetworkStateMonitor.getInstance().getNetType();
        if (netType != -1) {
            ServiceManager.getInstance().restart(null);
        }
    }
}
