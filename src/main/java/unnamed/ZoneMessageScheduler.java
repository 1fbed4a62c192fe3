/*
 * Schedules display of cached zone messages. The earliest pending display time is kept in
 * nextDisplayTime under lock, and an inexact alarm is armed for the ZONE_MESSAGE intent.
 * loadNextDisplayTime reloads that time from the database, updateNextDisplayTime lowers it when a
 * newer message is due earlier, and resetNextDisplayTime clears it. Display times are parsed as
 * "yyyy-MM-dd HH:mm:ss" in the default time zone and locale. The same format decides whether a
 * message is cached, still valid, or expired.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;

import com.huawei.android.pushagent.database.dao.ZoneMessage;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public abstract class ZoneMessageScheduler {
    /**
     * Epoch milliseconds of the earliest pending display; 0 means nothing is pending.
     */
    private static long nextDisplayTime = 0;
    private static final Object lock = new byte[0];

    /**
     * Compares whole seconds: a 12:00:00 display with maxDelay 300 expires after 12:05:00. A parse
     * failure returns false.
     */
    public static boolean isDisplayTimeExpired(String displayTime,int maxDelay){
        boolean isDisplayExpired = false;
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault(Locale.Category.FORMAT));
        try{
            Date disDate = format.parse(displayTime);
            if(disDate == null){
                PushLogger.error("parse display time null, not expired.");
                return false;
            }

            long disTimeStamp = disDate.getTime() / 1000;
            isDisplayExpired = System.currentTimeMillis() / 1000 > disTimeStamp + maxDelay;
        }catch(ParseException e){
            PushLogger.error("display time parser error.");
        }
        return isDisplayExpired;
    }

    public static void loadNextDisplayTime(Context ctx) {
        synchronized (lock) {
            // Fetches one row, the earliest by displayTime.
            List<ZoneMessage> zoneMessages = ZoneMessageDao.queryZoneMessages(1);
            if (zoneMessages == null) {
                nextDisplayTime = 0;
                PushLogger.forceDebug("no cached zone messages!");
                return;
            }

            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault(Locale.Category.FORMAT));
            try {
                Date displayTime = format.parse(zoneMessages.get(0).getDisplayTime());
                // On a null parse result or a parse error, nextDisplayTime keeps its previous
                // value and no alarm is set.
                if (displayTime == null) {
                    PushLogger.error("parse display time null, return.");
                    return;
                }

                nextDisplayTime = displayTime.getTime();
                scheduleNextAlarm(ctx);
            } catch (ParseException e) {
                PushLogger.error("display time parser exception!");
            }
        }
    }

    // 调用该方法之前一定要保证数据库里有zone消息! 否则会发生潜在问题
    public static void scheduleNextAlarm(Context ctx) {
        // Before 06:00 local time the alarm targets 06:00 today, whatever nextDisplayTime holds.
        // Only minutes and seconds are cleared, so at 04:30 the delay is about 1.5 h, roughly
        // 5,400,000 ms.
        Calendar calendar = Calendar.getInstance();
        Intent zoneMessageIntent;
        long triggerTime;

        if (calendar.get(Calendar.HOUR_OF_DAY) < 6) {
            Calendar cal = Calendar.getInstance();
            cal.set(Calendar.HOUR_OF_DAY, 6);
            cal.clear(Calendar.MINUTE);
            cal.clear(Calendar.SECOND);
            PushLogger.forceInfoMessage("Current time is in [00:00,06:00). Next alarm will be " + cal.getTime());
            zoneMessageIntent = new Intent("com.huawei.push.intent.ZONE_MESSAGE");
            zoneMessageIntent.addFlags(Intent.FLAG_RECEIVER_FOREGROUND);
            triggerTime = cal.getTimeInMillis();
        } else {
            zoneMessageIntent = new Intent("com.huawei.push.intent.ZONE_MESSAGE");
            triggerTime = nextDisplayTime;
        }

        // The alarm is given a delay from now, not an absolute time, so a past nextDisplayTime
        // gives a negative delay.
        AlarmScheduler.setInexactAlarm(ctx, zoneMessageIntent,
                triggerTime - calendar.getTimeInMillis());
    }

    /**
     * Valid only once the display time has passed and while now is at most maxDelay seconds after
     * it: 10:00:00 with maxDelay 600 is valid until 10:10:00. A row whose time cannot be parsed is
     * deleted and reported invalid.
     */
    public static boolean isZoneMessageValid(ZoneMessage zoneMessage) {
        boolean zoneValid = false;
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault(Locale.Category.FORMAT));

        try {
            Date disDate = format.parse(zoneMessage.getDisplayTime());
            if (disDate == null) {
                PushLogger.error("parse display time null, delete this zone msg.");
                DbUtils.delete(zoneMessage);
                return false;
            }

            // first check whether display time arrives
            boolean disTimeMatch = disDate.before(new Date());
            // then check whether it's beyond display time
            long disTimeStamp = disDate.getTime() / 1000;
            boolean isDisplayExpired = System.currentTimeMillis() / 1000 > disTimeStamp + zoneMessage.getMaxDelay();

            zoneValid = disTimeMatch && !isDisplayExpired;

        } catch (ParseException e) {
            PushLogger.error("display time parser error, delete this zone msg.");
            DbUtils.delete(zoneMessage);
        }

        return zoneValid;
    }

    public static void updateNextDisplayTime(Context ctx, String displayTime) {
        synchronized (lock) {
            try {
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault(Locale.Category.FORMAT));
                Date disDate = format.parse(displayTime);

                if (disDate == null) {
                    PushLogger.error("parse display time null, return.");
                    return;
                }

                long disTimeStamp = disDate.getTime();
                // The time only ever moves earlier, so the alarm always tracks the earliest known
                // message; 0 accepts the first one.
                if (nextDisplayTime == 0 || disTimeStamp < nextDisplayTime) {
                    nextDisplayTime = disTimeStamp;
                    scheduleNextAlarm(ctx);
                }

                } catch (ParseException e) {
                    PushLogger.error("display time parser exception!");
                }
            }
    }

    public static void resetNextDisplayTime() {
        synchronized (lock) {
            nextDisplayTime = 0;
        }
    }


    /**
     * Caches only when database support is on and the display time parses and lies strictly in the
     * future.
     */
    public static boolean shouldCacheZoneMessage(PushMessage pushMsg) {
        if (!AppContext.getInstance().isDatabaseSupported()) {
            return false;
        }

        // check display time validness
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault(Locale.Category.FORMAT));
        try {
            Date disDate = format.parse(pushMsg.getDisplayTime());

            if (disDate == null) {
                PushLogger.error("parse display time null, can't cache.");
                return false;
            }

            return disDate.after(new Date());
        } catch (ParseException e) {
            PushLogger.error("display time parser error");
            return false;
        }
    }



    public static void saveZoneMessage(PushMessage pushMsg){
        // At 1000 or more rows, one is deleted before the insert, so a full cache stays at its
        // size.
        if(ZoneMessageDao.isZoneMessageCacheFull())
            ZoneMessageDao.deleteOldestZoneMessage();
        ZoneMessageDao.insertZoneMessage(pushMsg);
    }


    /**
     * True only with database support and a row matching all three values, which is then deleted;
     * nextDisplayTime is not changed here.
     */
    public static boolean revokeZoneMessage(String msgId,String pkgName,int userId){
        if(!AppContext.getInstance().isDatabaseSupported())
            return false;

        ZoneMessage zoneMessage = ZoneMessageDao.queryZoneMessage(msgId, pkgName, userId);
        if(zoneMessage != null){

            ZoneMessageDao.deleteZoneMessage(zoneMessage);
            PushLogger.forceInfoMessage("revoke process, delete zone db msg success");

            return true;
        }else
            return false;
    }
}
