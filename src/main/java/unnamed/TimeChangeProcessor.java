package unnamed;

import android.content.Context;
import android.content.Intent;

/**
 * The clock or the time zone changed (TIME_SET, TIMEZONE_CHANGED). The alarms are set in
 * wall-clock time and a zone message's display time is a local time, so the heartbeat alarm is
 * armed again and the next zone message's alarm is reloaded from its display time.
 */
public class TimeChangeProcessor extends PushActionProcessor {
    @Override
    public void process(Context context, Intent intent) {
        PushLogger.forceInfoMessage("time changed: " + intent.getAction());
        HeartbeatManager.getInstance().scheduleHeartbeat(false);
        ZoneMessageScheduler.loadNextDisplayTime(context);
    }
}
