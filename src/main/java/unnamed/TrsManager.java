package unnamed;

import java.lang.ref.WeakReference;

/**
 * Reads the TRS allowance from the configuration the TRS reply leaves in PushConfig.
 */
public class TrsManager {
    private static WeakReference<TrsManager> instanceRef = new WeakReference<>(new TrsManager());

    private TrsManager() {
    }

    public static synchronized TrsManager getInstance() {
        TrsManager current = instanceRef.get();
        if (current == null) {
            current = new TrsManager();
            instanceRef = new WeakReference<>(current);
        }
        return current;
    }

    /**
     * False until a configuration reply has set it, which limits PushUtils.isTrsNetworkReady to
     * IPv4 where bastet is allowed.
     */
    public boolean isTrsAllowed() {
        return PushConfig.getInstance().getBoolean("trsAllowed", false);
    }
}
