/*
 * On each polling alarm, arms the next poll first, then expires WiseTaskManager tasks unless it is
 * night time.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;

public class PollingReceiver extends PushActionProcessor {
    @Override
    public void process(Context context, Intent payload) {
        PollingScheduler.schedulePolling();
        if (PushUtils.isNightTime()) {
            return;
        }
        WiseTaskManager.expireTasks();
    }
}
