/*
 * Displays cached zone messages when the alarm fires. It needs database support and only schedules
 * the next alarm during night time. Otherwise it reads messages with queryZoneMessages(20),
 * discards expired ones and dispatches valid ones by message type. Dispatched and expired messages
 * are deleted together before the next display time is loaded.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;

import com.huawei.android.pushagent.database.dao.ZoneMessage;

import java.util.ArrayList;
import java.util.List;

public class ZoneMessageProcessor extends PushActionProcessor {
    @Override
    public void process(Context ctx, Intent intent) {
        boolean isDbSupported = AppContext.getInstance().isDatabaseSupported();
        if (!isDbSupported) {
            PushLogger.forceDebug("system is not support db");
            return;
        }
        PushLogger.info("ZoneMessageProcessor process");
        boolean isDawnPeriod = PushUtils.isNightTime();
        if (isDawnPeriod) {
            PushLogger.forceDebug("time is in DawnPeriod");
            ZoneMessageScheduler.scheduleNextAlarm(ctx);
            return;
        }
        List<ZoneMessage> zoneMessageList = ZoneMessageDao.queryZoneMessages(20);
        // Only null counts as no messages. An empty list still goes through the deletion and
        // reloads the next display time.
        if (zoneMessageList == null) {
            PushLogger.forceDebug("Zone message not exist.");
            ZoneMessageScheduler.resetNextDisplayTime();
            return;
        }

        List<ZoneMessage> deleteList = new ArrayList<>();
        for (ZoneMessage msg : zoneMessageList) {
            String displayTime = msg.getDisplayTime();
            int maxDelay = msg.getMaxDelay();
            boolean isTimeExpired = ZoneMessageScheduler.isDisplayTimeExpired(displayTime, maxDelay);
            if (isTimeExpired) {
                deleteList.add(msg);
                PushLogger.forceInfoMessage("zone message is expired, can't display.");
                continue;
            }
            // A message that is neither expired nor valid stays stored for a later run.
            if (!ZoneMessageScheduler.isZoneMessageValid(msg)) {
                continue;
            }
            PushMessage pushMessage = new PushMessage(msg);
            PushLogger.forceInfoMessage("can display cached zone message");
            MsgTypeDispatcher.dispatchByMsgType(ctx, pushMessage.getMsgType(), pushMessage);
            // Each dispatched message is deleted, so a later run does not show it again.
            deleteList.add(msg);
        }

        DbUtils.deleteList(deleteList);
        deleteList.clear();
        ZoneMessageScheduler.loadNextDisplayTime(ctx);
    }
}
