/*
 * Schedules the app's alarms through the system AlarmManager: exact wake-up broadcasts, window or
 * aligned broadcasts, inexact one-shot and daily broadcasts, and a delayed service start. When the
 * screen is off and the device is not charging, the adjusted variants move the trigger time onto a
 * multiple of a NAT interval, computed against the elapsed-realtime clock. Each alarm targets a
 * PendingIntent built from the intent with package "android" and request code 0. cancelAlarm and
 * isAlarmSet rebuild that same intent from its action, so they find an alarm whatever extras it
 * was set with.
 */
package unnamed;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

/**
 * 闹钟接口
 */
public final class AlarmScheduler {

    /**
     * 尽可能精准的闹钟
     */
    public static void setExactAlarm(Context con, Intent intent, long interval) {
        // The absolute wall-clock target is stored as an extra, so the receiver can compare it
        // with the time it actually fires.
        long expectTriggerTime = System.currentTimeMillis() + interval;
        PushLogger.forceInfoMessage("enter AlarmTools:setExactAlarm(action:" + intent.getAction() + " interval:"
                + interval + "ms expectTriggerTime:" + expectTriggerTime);
        intent.setPackage("android");
        intent.putExtra("expectTriggerTime", expectTriggerTime);
        // FLAG_UPDATE_CURRENT replaces the extras of an existing matching PendingIntent, and
        // setting an alarm with the same PendingIntent replaces the earlier alarm, so one pending
        // alarm remains per action.
        PendingIntent sender = PendingIntent.getBroadcast(con, 0, intent, broadcastFlags());
        AlarmManager am = (AlarmManager) con.getSystemService("alarm");
        am.setExact(AlarmManager.RTC_WAKEUP, expectTriggerTime, sender);
    }

    /**
     * 尽可能精准的闹钟
     */
    private static void setExactWindowAlarm(Context con, Intent intent, long expectInterval, long windowLength) {
        PushLogger.forceInfoMessage("enter AlarmTools:setExactWindowAlarm(action:" + intent.getAction()
                + " interval:" + expectInterval + "ms,window:" + windowLength);
        intent.setPackage("android");

        AlarmManager am = (AlarmManager) con.getSystemService("alarm");
        PendingIntent sender = PendingIntent.getBroadcast(con, 0, intent, broadcastFlags());
        // No expectTriggerTime extra is added here. A window of 0 fires at the given time as an
        // exact alarm would.
        am.setWindow(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + expectInterval, windowLength, sender);
    }

    /**
     * 窗口闹钟，需要调整时按NAT间隔对齐并取消窗口
     */
    public static void setAdjustedAlarm(Context con, Intent intent, final long alarmInterval, long windowLength, final long natInterval) {
        long expectInterval = alarmInterval;

        if (shouldAdjustAlarm(con, alarmInterval, natInterval)) {
            // The end of the window (alarmInterval + windowLength) is what gets aligned, and the
            // window is then cleared, so the alarm fires at the aligned point.
            expectInterval = computeAdjustedInterval(alarmInterval + windowLength, natInterval);
            windowLength = 0L;
        }

        setExactWindowAlarm(con, intent, expectInterval, windowLength);
    }

    /**
     * 是否需要按NAT间隔调整闹钟（熄屏且未充电时才调整）
     */
    private static boolean shouldAdjustAlarm(Context con, final long alarmInterval, final long natInterval) {
        String logMsg = "";
        // Adjustment needs both intervals to be positive, which also keeps computeAdjustedInterval
        // from dividing by a zero natInterval. It returns true only when the screen is off and the
        // device is not charging, and every false case is logged with its reason.
        if (alarmInterval > 0 && natInterval > 0) {
            if (ScreenState.isScreenOn() || ChargeState.isCharging(con)) {
                logMsg = "adjust alarm, current is screen on or is charging, do not need to adjust.";
            } else {
                return true;
            }
        } else {
            logMsg = (new StringBuilder()).append("adjust alarm, alarmInterval is: ")
                    .append(alarmInterval).append(" , natInterval is : ").append(natInterval).append(" , do not need to adjust.").toString();
        }
        PushLogger.forceInfoMessage(logMsg);
        return false;
    }

    /**
     * 非精准闹钟
     */
    public static void setInexactAlarm(Context con, Intent intent, long interval) {
        PushLogger.forceInfoMessage("enter AlarmTools:setInexactAlarm(action:" + intent.getAction() + " interval:"
                + interval + "ms");

        long expectTriggerTime = System.currentTimeMillis() + interval;
        intent.putExtra("expectTriggerTime", expectTriggerTime);
        intent.setPackage("android");
        PendingIntent sender = PendingIntent.getBroadcast(con, 0, intent, broadcastFlags());
        AlarmManager am = (AlarmManager) con.getSystemService("alarm");
        if (am != null) {
            // RTC is not a wake-up type, so this alarm waits until the device wakes for another
            // reason. If the service lookup returns null, nothing is scheduled and nothing is
            // logged.
            am.set(AlarmManager.RTC, expectTriggerTime, sender);
        }
    }

    /**
     * 精准闹钟，需要调整时按NAT间隔对齐
     */
    public static void setAdjustedExactAlarm(Context con, Intent intent, long interval, long natInterval) {
        if (shouldAdjustAlarm(con, interval, natInterval)) {
            // Only the exact trigger time is aligned here, since there is no window to extend.
            interval = computeAdjustedInterval(interval, natInterval);
        }
        setExactAlarm(con, intent, interval);
    }

    /**
     * 将触发时间对齐到NAT间隔的整数倍，返回调整后的间隔
     */
    private static long computeAdjustedInterval(long alarmInterval, long natInterval) {
        long adjustedInterval = alarmInterval;
        //夜间对齐间隔为5分钟
        if (PushUtils.isNightTime() && !BuildChecker.isAtLeastM()) {
            natInterval = 5 * 60 * 1000;
        }
        long whenElapsed = SystemClock.elapsedRealtime() + alarmInterval;
        // Integer division rounds the target down to a multiple of natInterval. For example, with
        // elapsedRealtime 1,000,000, alarmInterval 700,000 and natInterval 300,000, whenElapsed
        // 1,700,000 becomes 1,500,000.
        long adjustWhenElapsed = whenElapsed / natInterval * natInterval;
        long elapsedRealtime = SystemClock.elapsedRealtime();
        // Rounding down can land before now. With elapsedRealtime 1,000,000, alarmInterval 100,000
        // and natInterval 300,000, the value 900,000 is moved up to 1,200,000.
        if (adjustWhenElapsed < elapsedRealtime) {
            adjustWhenElapsed += natInterval;
        }
        if (adjustWhenElapsed != whenElapsed) {
            // The shift is applied to the original interval: (1,500,000 − 1,700,000) + 700,000
            // gives 500,000 in the first example, and the second example gives 200,000.
            adjustedInterval = (adjustWhenElapsed - whenElapsed) + alarmInterval;
        }

        PushLogger.forceInfoMessage("adjust alarm, before alarmInterval is :" + alarmInterval
                + " , adjust alarmInterval is :" + adjustedInterval + " , whenElapsed is : " + whenElapsed
                + " , adjustWhenElapsed is : " + adjustWhenElapsed + " , natInterval : " + natInterval
                + " , elapsedRealtime : " + elapsedRealtime);
        return adjustedInterval;
    }

    /**
     * 延迟启动服务
     */
    public static void setDelayNotifyService(Context context, Intent intent, long interval) {
        PushLogger.forceDebug((new StringBuilder()).append("enter AlarmTools:setDelayNotifyService(action:") 
                .append(intent.getAction()).append(" interval:").append(interval).append(")").toString());
        intent.setPackage("android");
        AlarmManager am = (AlarmManager) context.getSystemService("alarm");
        // Without FLAG_UPDATE_CURRENT, an existing matching service PendingIntent is reused with
        // its old extras.
        PendingIntent sender = PendingIntent.getService(context, 0, intent, immutableFlag());
        am.setExact(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + interval, sender);
    }

    /**
     * 每天重复的非精准闹钟
     */
    public static void setInexactRepeatingAlarm(Context con, Intent intent, long interval) {
        PushLogger.forceInfoMessage("enter AlarmTools:setInexactAlarm(action:" + intent.getAction() + " interval:"
                + interval + "ms");
        intent.setPackage("android");
        PendingIntent sender = PendingIntent.getBroadcast(con, 0, intent, broadcastFlags());
        AlarmManager am = (AlarmManager) con.getSystemService("alarm");
        if (am != null){
            // The first trigger is now + interval, and then it repeats about once a day without
            // waking the device.
            am.setInexactRepeating(AlarmManager.RTC, System.currentTimeMillis() + interval, AlarmManager.INTERVAL_DAY, sender);
        }else{
            PushLogger.errorMessage("fail to setInexactReAlarm");
        }
    }

    /**
     * 取消闹钟
     */
    public static void cancelAlarm(Context context, String action) {
        PushLogger.forceInfoMessage("enter cancelAlarm(Action=" + action);
        AlarmManager am = (AlarmManager) context.getSystemService("alarm");
        Intent intent = new Intent(action);
        intent.setPackage("android");
        // Without FLAG_NO_CREATE this builds a PendingIntent if none matches. Matching ignores
        // extras, so alarms set with an expectTriggerTime extra are still found.
        // The PendingIntent is cancelled too, so isAlarmSet answers false until it is armed again.
        PendingIntent pi = PendingIntent.getBroadcast(context, 0, intent, immutableFlag());
        am.cancel(pi);
        pi.cancel();
    }

    private static int immutableFlag() {
        return PendingIntent.FLAG_IMMUTABLE;
    }

    private static int lookupFlags() {
        // With FLAG_NO_CREATE, getBroadcast returns null instead of creating a PendingIntent,
        // which is how isAlarmSet detects absence.
        return PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_NO_CREATE;
    }

    private static int broadcastFlags() {
        return PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
    }

    public static boolean isAlarmSet(Context con, String workAction, int requestCode) {
        Intent intent = new Intent(workAction).setPackage("android");
        // Matching uses the action, package and request code and ignores extras. Alarms set by
        // this class use request code 0.
        boolean isSet = PendingIntent.getBroadcast(con, requestCode, intent, lookupFlags()) != null;
        PushLogger.forceInfoMessage("Alarm " + workAction + " requestCode " + requestCode + " set: " + isSet);
        return isSet;
    }
}
