package unnamed;

/**
 * The life of the push socket: connect, reconnect after a loss, and what follows a close. A
 * close that ConnectManager.resetWithCode makes on purpose (codes from 261) stops reconnecting
 * until the next connect request; any other close, with a network, arms the next reconnect.
 */
public class ServiceManager {
    private static final ServiceManager INSTANCE = new ServiceManager();

    // Lowest of ConnectManager's reset codes (261 to 270); lower ones are socket failures.
    private static final int FIRST_RESET_CODE = 261;

    private volatile boolean closedOnPurpose;

    private ServiceManager() {
    }

    public static ServiceManager getInstance() {
        return INSTANCE;
    }

    /**
     * At service start: no reconnect is pending yet.
     */
    public void initialize() {
        closedOnPurpose = false;
        ReconnectController.getInstance().setEnabled(false);
    }

    /**
     * At service start: starts the socket's reader thread, which waits for the first connect.
     */
    public void startServices() {
        PushLogger.forceInfoMessage("start push socket thread: " + PushSocketThread.getInstance().getName());
    }

    /**
     * Connects unless connected or connecting. While a reconnect alarm is pending the request
     * waits for it, unless the force-connect skip control is set.
     */
    public void connectPushServer(String pkgName) {
        PushConnection connection = PushConnection.getInstance();
        if (connection.hasConnection()) {
            return;
        }
        if (connection.hasReconnectTask() && !connection.isSkipControlSet()) {
            PushLogger.forceInfoMessage("reconnect pending, connect request of " + pkgName + " waits for it");
            return;
        }
        connection.setForceSkip(false);
        closedOnPurpose = false;
        PushLogger.forceInfoMessage("connect push server, requested by " + pkgName);
        connection.connect();
    }

    /**
     * Connects now, whether or not a reconnect is pending: the reconnect alarm came due, the
     * network changed, or the server stopped answering. With no app token nothing is connected
     * for, as at the start, unless an app's new token request set the force-connect skip control.
     */
    public void restart(String pkgName) {
        if (!TokenManager.hasAnyToken() && !PushConnection.getInstance().isSkipControlSet()) {
            PushLogger.forceInfoMessage("no app token, restart requested by " + pkgName + " skipped");
            return;
        }
        closedOnPurpose = false;
        PushLogger.forceInfoMessage("restart push connection, requested by " + pkgName);
        PushConnection.getInstance().connect();
    }

    /**
     * Called by PushSocketThread once the server answered the register: the reconnect delays
     * start over only for a connection the server took.
     */
    public void setConnected(boolean connected) {
        if (connected) {
            closedOnPurpose = false;
            ReconnectController.getInstance().setEnabled(false);
        }
    }

    /**
     * A late close of an earlier socket, reported after a new one is up, is ignored.
     */
    public void onConnectionClosed(int reason) {
        if (reason >= FIRST_RESET_CODE) {
            PushLogger.forceInfoMessage("push connection reset with " + reason + ", no reconnect");
            closedOnPurpose = true;
            return;
        }
        if (closedOnPurpose || PushConnection.getInstance().isConnected()) {
            return;
        }
        if (NetworkStateMonitor.getInstance().getNetType() == -1) {
            PushLogger.forceInfoMessage("push connection closed with " + reason + ", no network to reconnect");
            return;
        }
        ReconnectController.getInstance().setEnabled(true);
    }

    /**
     * The delay of the first reconnect after a loss, in milliseconds.
     */
    public long getDefaultReconnectDelay() {
        return ReconnectController.RETRY_DELAYS[0];
    }
}
