package unnamed;

import java.lang.ref.WeakReference;

/**
 * Device-side configuration kept in the "hw_config" preferences, joined into the client info of
 * type 0: the network apply mode of PowerKit requests (1 applies) and the black-screen state that
 * unlocking resets to 0.
 */
public class HwConfigHolder extends PushPreferences {
    private static WeakReference<HwConfigHolder> instanceRef = new WeakReference<>(new HwConfigHolder());

    private HwConfigHolder() {
        super("hw_config");
    }

    public static synchronized HwConfigHolder getInstance() {
        HwConfigHolder current = instanceRef.get();
        if (current == null) {
            current = new HwConfigHolder();
            instanceRef = new WeakReference<>(current);
        }
        return current;
    }

    public int getNetworkApplyMode() {
        return getInt("networkApplyMode", 0);
    }

    public int getBlackScreenState() {
        return getInt("blackScreenState", 0);
    }

    public void setBlackScreenState(int state) {
        put("blackScreenState", state);
    }
}
