package unnamed;

import com.huawei.android.pushagent.PushService;

import java.util.ArrayList;

/**
 * Fills the network names and NAT infos that HeartbeatDetectReceiver sends to the detect-repair
 * app. The only NAT record is NatHelper's, for the current network; with no network both lists
 * stay empty.
 */
public class NetworkInfoCollector {
    private static final NetworkInfoCollector INSTANCE = new NetworkInfoCollector();

    private NetworkInfoCollector() {
    }

    public static NetworkInfoCollector getInstance() {
        return INSTANCE;
    }

    public void collectNetworkInfo(ArrayList<String> netNames, ArrayList<String> netInfos) {
        int netType = NetworkStateMonitor.getInstance().getNetType();
        if (netType == -1) {
            return;
        }
        String netKey = NatHelper.getInstance().getNetworkNatKey(PushService.getAppContext(), netType);
        netNames.add(netKey);
        netInfos.add(NatHelper.getInstance().getNetworkNatInfo(netKey));
    }
}
