/*
 * Runs when the user unlocks. It marks the user unlocked, refreshes sticky material, creates the
 * file logger if needed, and tells the screen helper the screen is on.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;

public class ScreenUnlockProcessor extends PushActionProcessor {
    @Override
    public void process(Context ctx, Intent intent) {
        PushUtils.setUserUnlockedState(1);
        StickyMaterialManager.triggerMaterialUpdate(ctx, 1);

        if (!PushLogger.getInstance().isInitialized()) {
            PushLogger.getInstance().initFileLogger();
        }

        ScreenStateHelper.getInstance().onScreenOn();
        // The connection check with the flag set to true runs only when power status handling is
        // enabled.
        if (PowerStatus.isEnable()) {
            PowerStatus.onModeChanged(0);
            ConnectManager.getInstance().checkConnection(ctx, "android", true);
        }

        int blackState = HwConfigHolder.getInstance().getBlackScreenState();
        // A black-screen state of 0 needs no update. Any other value is reset to 0 and passed to
        // PassbyManager.
        if (blackState == 0) {
            return;
        }
        HwConfigHolder.getInstance().setBlackScreenState(0);
        PassbyManager.updateBlackScreen(0, 0L);
        PushLogger.forceInfoMessage("update blackScreen state with allow");
    }
}
