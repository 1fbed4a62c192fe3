package unnamed;

import android.content.Context;
import android.content.Intent;

/**
 * Decides whether messages to apps are held back ("passby" control) while the device's power
 * management limits an app, e.g. in the firmware's black-screen mode. That policy belongs to the
 * device firmware, which a plain Android phone lacks: here no app is limited, every app counts as
 * allowed to be started, and no message is ever held. passby and handlePassbyMessage, which the
 * handlers call only after one of the checks below says so, therefore only log.
 */
public class PassbyManager {
    private static final PassbyManager INSTANCE = new PassbyManager();

    private PassbyManager() {
    }

    public static PassbyManager getInstance() {
        return INSTANCE;
    }

    /**
     * The unlock processor resets the black-screen state to 0 (allow); as no message is held, there
     * is nothing to release.
     */
    public static void updateBlackScreen(int state, long time) {
        PushLogger.forceDebug("black screen state " + state + " at " + time);
    }

    public boolean isInPowerWhiteList(String pkgName) {
        return true;
    }

    public boolean isPassbyIntercepted(String pkgName, int msgType) {
        return false;
    }

    /**
     * mode 1 is asked by NcMsgHandler, mode 2 by SelfShowHandler.
     */
    public boolean isPassbyEnabled(String pkgName, int mode) {
        return false;
    }

    public void handlePassbyMessage(PushMessage pushMessage, PushResult pushResult) {
        PushLogger.forceWarnMessage("passby message not held: " + pushMessage.getMcMsgId());
    }

    public void passby(PushMessage pushMessage, PushResult pushResult) {
        PushLogger.forceWarnMessage("passby not held: " + pushMessage.getMcMsgId());
    }

    /**
     * A revoke with action 4 asks whether the message is still held; none is.
     */
    public boolean isCached(String mcMsgId) {
        return false;
    }

    public void onLocalEvent(Context context) {
        PushLogger.forceDebug("passby local event, nothing held");
    }

    public void handleIntent(Intent intent) {
        PushLogger.forceDebug("passby event " + intent.getAction() + ", nothing held");
    }
}
