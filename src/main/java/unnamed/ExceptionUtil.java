package unnamed;

/**
 * Short text of a failure for event records.
 */
public final class ExceptionUtil {
    private ExceptionUtil() {
    }

    /**
     * The exception's class name and message, e.g. "SSLHandshakeException:PKIX path building
     * failed"; "" for null.
     */
    public static String getErrorInfo(Throwable throwable) {
        if (throwable == null) {
            return "";
        }
        return throwable.getClass().getSimpleName() + ":" + throwable.getMessage();
    }
}
