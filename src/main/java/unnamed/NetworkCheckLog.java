package unnamed;

/**
 * The failure text of the last push-network check: RequestExecutor records each failure of the
 * TRS URL, and a new check clears it first with record("").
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
