/*
 * Reacts to the status bar being pulled down or collapsed, ignoring changes while the keyguard is
 * locked. The visible extra is text parsed with Boolean.parseBoolean, so only "true" (in any
 * letter case) counts as a dropdown. Any other non-empty text counts as collapsed and triggers
 * material update 2 instead of 1.
 */
package unnamed;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

public class StatusBarVisibilityProcessor extends PushActionProcessor {

    @Override
    public void process(Context ctx, Intent intent) {
        KeyguardManager km = (KeyguardManager) ctx.getSystemService(Context.KEYGUARD_SERVICE);
        if (km.isKeyguardLocked()) {
            PushLogger.forceDebug("status bar visible changed but keyguard is locked");
            return;
        }
        String visible = intent.getStringExtra("visible");
        if (TextUtils.isEmpty(visible)) {
            PushLogger.forceWarnMessage("The visible of this intent is empty.");
            return;
        }
        if (Boolean.parseBoolean(visible)) {
            PushLogger.forceDebug("status bar dropdown");
            StickyMaterialManager.triggerMaterialUpdate(ctx, 1);

            // Scheduled notices go out on dropdown only when a network type is known.
            int netType = NetworkStateMonitor.getInstance().getNetType();
            if (netType != -1) {
                CampaignMsgManager.sendScheduledNotice(ctx, 1);
            }
        } else {
            PushLogger.forceDebug("status bar collapsed");
            StickyMaterialManager.triggerMaterialUpdate(ctx, 2);
        }
    }
}
