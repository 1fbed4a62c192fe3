package unnamed;

/**
 * An extra check that ConnectManager.checkConnection runs after its own when enabled. No code
 * enables it or says what it checks, so it stays disabled.
 */
public class ConnectionChecker {
    private static final ConnectionChecker INSTANCE = new ConnectionChecker();

    private ConnectionChecker() {
    }

    public static ConnectionChecker getInstance() {
        return INSTANCE;
    }

    public boolean isEnabled() {
        return false;
    }

    public void check(String pkgName) {
        PushLogger.forceDebug("connection checker disabled, " + pkgName + " not checked");
    }
}
