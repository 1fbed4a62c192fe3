package unnamed;

/**
 * The click actions ("cmd" of psContent) that a notification may carry.
 */
public final class ClickActionTypes {
    private ClickActionTypes() {
    }

    /**
     * "app" opens an app, "cosa" an app's inner activity and "url" a web page; any other cmd,
     * including an empty one, is unsupported.
     */
    public static boolean isSupported(String cmd) {
        return "app".equals(cmd) || "cosa".equals(cmd) || "url".equals(cmd);
    }
}
