/*
 * Arms the next polling alarm. The delay is one hour normally, and at night it runs until 06:00
 * plus a random amount.
 */
package unnamed;

import android.content.Intent;

import com.huawei.android.pushagent.PushService;

import java.util.Calendar;

public abstract class PollingScheduler {
    public static void schedulePolling() {
        long interval = 3600000L;
        if (PushUtils.isNightTime()) {
            Calendar cal = Calendar.getInstance();
            cal.set(Calendar.HOUR_OF_DAY, 6);
            // set keeps the current minutes and seconds, so at 02:30:10 the target is 06:30:10
            // today plus the random amount of up to an hour.
            interval = (cal.getTimeInMillis() - System.currentTimeMillis()) + RandomUtils.nextInt(3600000);
        }
        Intent intent = new Intent("com.huawei.push.action.POLLING");
        AlarmScheduler.setInexactAlarm(PushService.getAppContext(), intent, interval);
    }
}
