/*
 * Tracks screen on and off. SCREEN_OFF records state 1 and notifies the screen helper and the
 * power and TV handling. Any other action is treated as screen-on and records state 0. Unless the
 * screen check is disabled or no network type is known, it then checks the connection and reports
 * the event.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;

public class ScreenStateProcessor extends PushActionProcessor {
    @Override
    public void process(Context ctx, Intent intent) {
        if ("android.intent.action.SCREEN_OFF".equals(intent.getAction())) {
            if (PowerStatus.isEnable()) {
                PowerStatus.onModeChanged(1);
            }
            ScreenState.setScreenState(1);
            ScreenStateHelper.getInstance().onScreenOff();

            TvPowerHandler.handleTvPowerState(ctx);
        } else {
            ScreenState.setScreenState(0);
            if (PushConfig.getInstance().isScreenCheckDisabled()) {
                PushLogger.forceInfoMessage("The screen-on channel check is disable.");
                return;
            }
            int netType = NetworkStateMonitor.getInstance().getNetType();
            if (netType == -1) {
                PushLogger.forceDebug("screen-on process with no network");
                return;
            }
            ConnectManager.getInstance().checkConnection(ctx, "android", false);
            StatisticsReporter.reportScreenOn(ctx);
            // Scheduled notices are sent only once the user is unlocked.
            if (PushUtils.isUserUnlocked()) {
                CampaignMsgManager.sendScheduledNotice(ctx, 0);
            }
        }
    }
}
