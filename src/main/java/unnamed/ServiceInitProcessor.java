/*
 * Runs at service start-up. Unless the "service.init" extra is true, it checks the connection,
 * reports the init statistic and calls GcScheduler.gcIfDue. In every case it then arms the
 * 20-minute channel-check alarm and, while BastetManager is active, has CampaignMsgManager
 * schedule its timed reminder.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;

public class ServiceInitProcessor extends PushActionProcessor {
    @Override
    public void process(Context context, Intent intent) {
        boolean isService = intent.getBooleanExtra("service.init", false);
        if (!isService) {
            ConnectManager.getInstance().checkConnection(context, null, false);
            StatisticsReporter.onServiceInit(context);
            GcScheduler.gcIfDue();
        }

        AlarmScheduler.setInexactAlarm(context, new Intent(
                "com.huawei.action.push.intent.CHECK_CHANNEL_CYCLE"), 1200000L);
        if (BastetManager.getInstance().isActive()) {
            CampaignMsgManager.notifyTimedReminder(context);
        }
    }
}
