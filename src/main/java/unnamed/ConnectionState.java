package unnamed;

/**
 * Set by the default network callback when a network becomes available, right before it sends
 * NET_CHANGED. No code reads it back.
 */
public class ConnectionState {
    private static final ConnectionState INSTANCE = new ConnectionState();

    private volatile boolean networkChanged;

    private ConnectionState() {
    }

    public static ConnectionState getInstance() {
        return INSTANCE;
    }

    public void setNetworkChanged(boolean networkChanged) {
        this.networkChanged = networkChanged;
    }
}
