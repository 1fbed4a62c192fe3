/*
 * Tracks the system default network for NetworkStateMonitor. On arrival it resolves and stores the
 * new type and sub type, logs and reports them with the current policy, marks the connection state
 * as changed and dispatches a net-changed intent. On loss it resets both type fields to -1 and
 * records the event.
 */
package unnamed;

import android.net.ConnectivityManager;
import android.net.Network;

class DefaultNetworkCallback extends ConnectivityManager.NetworkCallback {
    final NetworkStateMonitor networkMonitor;

    DefaultNetworkCallback(NetworkStateMonitor networkMonitor) {
        this.networkMonitor = networkMonitor;
    }

    public void onAvailable(Network network) {
        final int newNetType = this.networkMonitor.resolveNetType(network, true);
        int networkPolicy = this.networkMonitor.getNetworkPolicy();
        StringBuilder sb = new StringBuilder(256);
        // The old netType is read here, before it is overwritten below, so the log shows the
        // transition from previous to new type.
        sb.append("onAvailable default network, ").append("lastNetType:").append(this.networkMonitor.netType).append(",new netType:");
        sb.append(newNetType);
        sb.append(",[-1:NONE, 0:MOBILE, 1:WIFI],");
        sb.append("network policy:").append(networkPolicy);
        sb.append("[0:normal, 1:mobile disable, 2:wifi disable, 3:all disable]");
        sb.append(", sub net type: ").append(this.networkMonitor.netSubType);
        PushLogger.forceInfoMessage(sb.toString());
        StatisticsReporter.reportEvent(10, StatisticsReporter.buildEventInfo(newNetType, networkPolicy));
        // Stored only after logging and reporting; the change flag and the intent come last.
        this.networkMonitor.netType = newNetType;
        ConnectionState.getInstance().setNetworkChanged(true);
        this.networkMonitor.notifyNetChanged();
    }

    public void onLost(Network network) {
        super.onLost(network);
        this.networkMonitor.netType = -1;
        this.networkMonitor.netSubType = -1;
        StatisticsReporter.reportEvent(207);
        NetRecord.add(207, (byte) 2);
        PushLogger.forceInfoMessage("onLost default network");
    }
}
