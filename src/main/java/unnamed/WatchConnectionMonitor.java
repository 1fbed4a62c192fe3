package unnamed;

/**
 * Whether this watch reaches the network through a phone over Bluetooth; ConnectManager then
 * drops its own connection. BlueToothManageReceiver records the link from the ACL events of
 * PHONE-class peers.
 */
public class WatchConnectionMonitor {
    private static final WatchConnectionMonitor INSTANCE = new WatchConnectionMonitor();

    // Address of the linked phone; null while none is linked.
    private volatile String phoneAddress;

    private WatchConnectionMonitor() {
    }

    public static WatchConnectionMonitor getInstance() {
        return INSTANCE;
    }

    public void onPhoneConnected(String address) {
        phoneAddress = address;
    }

    /**
     * Only the disconnect of the linked phone ends the link.
     */
    public void onDeviceDisconnected(String address) {
        if (address != null && address.equals(phoneAddress)) {
            phoneAddress = null;
        }
    }

    public boolean isBluetoothConnected() {
        return phoneAddress != null;
    }
}
