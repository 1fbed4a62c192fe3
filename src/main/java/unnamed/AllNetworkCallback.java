/*
 * Logs and reports statistics for every connected network that matches the request built in
 * NetworkStateMonitor, on arrival and on loss, without changing any monitor state.
 */
package unnamed;

import android.net.ConnectivityManager;
import android.net.Network;

class AllNetworkCallback extends ConnectivityManager.NetworkCallback {
    final NetworkStateMonitor networkMonitor;

    AllNetworkCallback(NetworkStateMonitor networkMonitor) {
        this.networkMonitor = networkMonitor;
    }

    public void onAvailable(Network network) {
        // Passing false leaves netSubType untouched, so only the default-network callback updates
        // it.
        final int netType = this.networkMonitor.resolveNetType(network, false);
        PushLogger.forceInfoMessage("onAvailable origin network, netType:" + netType);
        StatisticsReporter.reportEvent(119);
    }

    public void onLost(Network network) {
        super.onLost(network);
        StatisticsReporter.reportEvent(120);
        PushLogger.forceInfoMessage("onLost origin network");
    }
}
