/*
 * Handles a received push command: reads the BaseMsg from the "push_msg" extra, hands it to the
 * handler PushCommandRegistry picks for it, and then re-arms the channel-check alarm.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;

public class CmdReceivedProcessor extends PushActionProcessor {
    @Override
    public void process(Context context, Intent intent) {
        Object msgObj = intent.getSerializableExtra("push_msg");
        BaseMsg msg = null;
        // instanceof is false for null, so a missing extra and a wrong-typed extra both leave msg
        // null and reach the error branch.
        if (msgObj instanceof BaseMsg) {
            msg = (BaseMsg) msgObj;
        }

        if (msg == null) {
            PushLogger.error("CmdReceivedProcessor: msg is null");
        } else {
            BaseHandler iCmd = PushCommandRegistry.getHandler(msg);
            // A message with no registered handler is dropped without a log line, but it still
            // reaches the alarm check below.
            if (iCmd != null) {
                iCmd.handle(context, msg);
            }

            // The 1,200,000 ms (20 minute) channel-check alarm is re-armed unless Bastet is active
            // and a campaign reminder flag is set.
            if (!(BastetManager.getInstance().isActive() && !CampaignMsgManager.hasNoReminderFlags())) {
                AlarmScheduler.setInexactAlarm(context, new Intent(
                        "com.huawei.action.push.intent.CHECK_CHANNEL_CYCLE"), 1200000L);
            }
        }
    }
}
