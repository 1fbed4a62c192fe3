package unnamed;

import android.content.Context;

/**
 * NAT details per network for the push-status query and the heartbeat-detect reply: the
 * heartbeat record that HeartbeatManager keeps for the network.
 */
public final class NatHelper {
    private static final NatHelper INSTANCE = new NatHelper();

    private NatHelper() {
    }

    public static NatHelper getInstance() {
        return INSTANCE;
    }

    public String getNetworkNatKey(Context context, int netType) {
        return String.valueOf(netType);
    }

    public String getNetworkNatInfo(String netKey) {
        return HeartbeatManager.getInstance().getNatInfo(netKey);
    }
}
