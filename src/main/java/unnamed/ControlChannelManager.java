package unnamed;

/**
 * A second channel that ConnectManager.disconnectIfNeeded marks closed and releases. Nothing
 * opens one, so there is nothing to close or release.
 */
public class ControlChannelManager {
    private static final ControlChannelManager INSTANCE = new ControlChannelManager();

    private ControlChannelManager() {
    }

    public static ControlChannelManager getInstance() {
        return INSTANCE;
    }

    public void setConnected(boolean connected) {
        PushLogger.forceDebug("control channel connected: " + connected);
    }

    public void release() {
        PushLogger.forceDebug("control channel released");
    }
}
