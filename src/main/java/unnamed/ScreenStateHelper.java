package unnamed;

/**
 * Told by the screen processors when the screen goes off (ScreenStateProcessor) and when the user
 * unlocks (ScreenUnlockProcessor). The screen state itself is kept by ScreenState; both calls
 * only log.
 */
public class ScreenStateHelper {
    private static final ScreenStateHelper INSTANCE = new ScreenStateHelper();

    private ScreenStateHelper() {
    }

    public static ScreenStateHelper getInstance() {
        return INSTANCE;
    }

    public void onScreenOff() {
        PushLogger.forceDebug("screen off");
    }

    public void onScreenOn() {
        PushLogger.forceDebug("screen on and unlocked");
    }
}
