package unnamed;

/**
 * Whether this watch reaches the network through a phone over Bluetooth; ConnectManager then
 * drops its own connection. No code records that link, so it is reported as absent.
 */
public class WatchConnectionMonitor {
    private static final WatchConnectionMonitor INSTANCE = new WatchConnectionMonitor();

    private WatchConnectionMonitor() {
    }

    public static WatchConnectionMonitor getInstance() {
        return INSTANCE;
    }

    public boolean isBluetoothConnected() {
        return false;
    }
}
