package unnamed;

/**
 * Started by PushSocketThread after the first socket close. It only remembers that it was started.
 */
public class ConnectionMonitor {
    private static final ConnectionMonitor INSTANCE = new ConnectionMonitor();

    private volatile boolean started;

    private ConnectionMonitor() {
    }

    public static ConnectionMonitor getInstance() {
        return INSTANCE;
    }

    public boolean isStarted() {
        return started;
    }

    public void start() {
        PushLogger.forceInfoMessage("connection monitor started");
        started = true;
    }
}
