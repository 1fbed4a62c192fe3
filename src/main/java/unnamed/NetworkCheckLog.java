package unnamed;

/**
 * The failure text of the last push-network check; a new check clears it with record("").
 */
public final class NetworkCheckLog {
    private static volatile String exceptionInfo = "";

    private NetworkCheckLog() {
    }

    public static void record(String info) {
        exceptionInfo = info == null ? "" : info;
    }

    public static String getExceptionInfo() {
        return exceptionInfo;
    }
}
