/*
 * Handles campaign notifications. It forwards live campaign messages as broadcasts under certain
 * screen conditions, moves rows left in the CampaignMsg table into the same delivery paths, and
 * posts reminder notices through NcIntentSender for user 0 only. Gates come from version codes,
 * device checks, PushConfig and CampaignReminderConfig's flags and reminder time. The static
 * transferDone flag makes the migration finish at most once per process.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.huawei.android.pushagent.PushService;
import com.huawei.android.pushagent.database.dao.CampaignMsg;

import java.util.Calendar;
import java.util.List;

import org.json.JSONObject;

/**
 * Campaign message manager.
 */
public abstract class CampaignMsgManager {
    /**
     * Set by every exit of transferOldCampaignMsgs except the first check. It is read and written
     * only inside that synchronized method, and it starts false again when the process restarts.
     */
    private static boolean transferDone;

    /**
     * Only status 0 resets the reminder config. Any other status leaves it unchanged.
     */
    public static void onCampaignStatusChanged(int status) {
        if (status != 0) {
            return;
        }
        CampaignReminderConfig.getInstance().reset();
    }

    /**
     * type is a bit index into the reminder flags. Type 0 sends sub_type 1 and type 1 sends
     * sub_type 2. Another type whose bit is set sends the notice with no sub_type.
     */
    public static void sendScheduledNotice(Context ctx, int type) {
        if (UserIdUtils.getCurrentUserId() != 0) {
            return;
        }

        int elements = CampaignReminderConfig.getInstance().getReminderFlags();
        if (!BitUtil.isBitSet(elements, type)) {
            return;
        }

        Intent intent = new Intent();
        if (type == 0) {
            intent.putExtra("sub_type", 1);
        }

        if (type == 1) {
            intent.putExtra("sub_type", 2);
        }

        NcIntentSender.sendNotifyInfo(ctx, intent, 0, 1);
    }

    private static void processCampaignMsg(Context ctx, CampaignMsg ms) {
        PushMessage pushMsg = new PushMessage(ms);
        BaseMessageHandler.sendSelfShow(ctx, pushMsg);
    }

    /**
     * The expiry is ts plus the valid hours in milliseconds. For example, ts = 1,000 with 24 hours
     * gives 1,000 + 86,400,000 = 86,401,000. A temporary doze whitelist entry is added for the
     * agent package unless the cached check says it is already listed.
     */
    private static void sendCampaignIntent(Context ctx, PushMessage msg, int displayMode, long ts) {
        Intent intent = new Intent("com.huawei.intent.action.PUSH");
        intent.putExtra("selfshow_info", msg.getMsgBody().toString());
        long expiredTs = ts;
        long exceedHours = PushConfig.getInstance().getCampaignValidHours();
        expiredTs += exceedHours * 60 * 60 * 1000L;
        intent.putExtra("msgExpiredTs", expiredTs);
        intent.putExtra("pkgName", msg.getPkgName());
        intent.putExtra("thirdFlag", PushConfig.getInstance().getThirdFlag(msg.getHaStorageId()));
        intent.putExtra("notifyType", 1);
        intent.putExtra("sub_type", 5);

        BaseMessageHandler.putSelfShowExtras(ctx, msg, intent);
        BaseMessageHandler.putCampaignExtras(msg, intent, displayMode);

        if (!DozeWhitelistHelper.isNcInDozeWhitelistCached()) {
            DozeWhitelistHelper.addDozeTempWhitelist("com.huawei.android.pushagent",
                    PushConfig.getInstance().getDozeWhitelistDuration());
        }

        PushUtils.sendBroadcastToUser(ctx, intent, msg.getUserId());
    }

    /**
     * Uses the stored creation time as the base, so the expiry counts from when the campaign was
     * first saved, not from the migration.
     */
    private static void sendCampaignMsg(Context ctx, CampaignMsg cm) {
        PushMessage pushMsg = new PushMessage(cm);
        int displayMode = cm.getDisplayMode();
        long createTime = cm.getCreateTime();
        sendCampaignIntent(ctx, pushMsg, displayMode, createTime);
    }

    /**
     * Returns true only after the broadcast was sent, and then sets result code 48 on state. The
     * message must carry campaign info, be for user 0 on a phone, the agent version must be at
     * least 110118300, and the database must be supported.
     */
    public static boolean cacheCampaignMsg(Context ctx, PushMessage msg, PushState state) {
        if (state == null || msg == null || msg.getCampaignInfo() == null) {
            return false;
        }

        if (msg.getUserId() != 0 || !AvailabilityChecker.isPhone(PushService.getAppContext())) {
            PushLogger.forceInfoMessage("cache campaign msg not support non main-user or not phone");
            return false;
        }

        if (PackageHelper.getPushAgentVersionCode() < 110118300L) {
            PushLogger.forceWarnMessage("nc version lower than 11.1.18.300");
            return false;
        }

        if (!AppContext.getInstance().isDatabaseSupported()) {
            PushLogger.forceDebug("not support database, campaign msg can't save to database");
            return false;
        }

        JSONObject info = msg.getCampaignInfo();
        int displayMode = info.optInt("displayMode", 0);

        // Display mode 3 always sends. Mode 1 sends only while the screen is off. Mode 1 with the
        // screen on, or any other mode such as 0 or 2, returns false.
        boolean screenOff = displayMode == 1 && !ScreenState.isScreenOn();
        boolean screenAlwaysOn = displayMode == 3;

        if (!screenAlwaysOn && !screenOff) {
            return false;
        }

        long timestamp = System.currentTimeMillis();
        sendCampaignIntent(ctx, msg, displayMode, timestamp);
        state.setResultCode((byte) 48);
        return true;
    }

    /**
     * Uses the local hour of the day, so quiet time runs from 22:00 through 07:59.
     */
    private static boolean isNoDisturbTime() {
        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        return hour < 8 || hour >= 22;
    }

    public static boolean hasNoReminderFlags() {
        int reminderFlags = CampaignReminderConfig.getInstance().getReminderFlags();
        // True exactly when no reminder flag bit is set.
        return reminderFlags == 0;
    }

    public static boolean isCampaignEnabled() {
        // An empty device config value disables campaigns before the version and device checks
        // run.
        if (TextUtils.isEmpty(DeviceFeature.Config.value)) {
            return false;
        }
        return PackageHelper.getAppMarketVersionCode() >= 120701100L
                && PackageHelper.getPushAgentVersionCode() >= 110115100L
                && AvailabilityChecker.isSupportedDevice(PushService.getAppContext())
                && SystemFeature.isSupported()
                && PushConfig.getInstance().getBelongId().equals("1");
    }

    /**
     * Rows for user 0 are broadcast when the agent version is at least 110118300. All other rows
     * go through the self-show path. Every queried row is deleted afterwards, whichever path it
     * took.
     */
    public static synchronized void transferOldCampaignMsgs(Context ctx) {
        List<CampaignMsg> oldCampaignMsgs;
        if (transferDone) {
            return;
        }

        VersionConfig vc = VersionConfig.getInstance();
        long prevVersion = vc.getPreviousVersion();
        // The test is strict, so a previous version equal to 110118300 still runs the migration.
        if (prevVersion > 110118300L) {
            PushLogger.forceDebug("previous version bigger than 18.300, not exist old campaign msg");
            transferDone = true;
            return;
        }
        boolean hasPhone = AvailabilityChecker.isPhone(PushService.getAppContext());
        if (!hasPhone) {
            transferDone = true;
            return;
        }
        oldCampaignMsgs = DbUtils.queryAll(CampaignMsg.class);
        if (oldCampaignMsgs.isEmpty()) {
            transferDone = true;
            return;
        }
        PushLogger.forceInfoMessage("begin transfer old campaign msg...");
        for (CampaignMsg m : oldCampaignMsgs) {
            if (m.getUserId() == 0 && PackageHelper.getPushAgentVersionCode() >= 110118300L) {
                sendCampaignMsg(ctx, m);
            } else {
                processCampaignMsg(ctx, m);
            }
        }
        DbUtils.deleteList(oldCampaignMsgs);
        transferDone = true;
    }

    /**
     * Sends sub_type 4 only for current user 0, when the reminder time is positive and has passed,
     * and only outside quiet hours. Nothing here clears the reminder time, so each later call
     * sends again.
     */
    public static void notifyTimedReminder(Context ctx) {
        if (UserIdUtils.getCurrentUserId() != 0) {
            return;
        }

        long unlockTime = CampaignReminderConfig.getInstance().getReminderTime();
        if (unlockTime <= 0L) {
            return;
        }

        long nowMillis = System.currentTimeMillis();
        if (nowMillis < unlockTime) {
            return;
        }
        if (isNoDisturbTime()) {
            PushLogger.forceInfoMessage("no disturb time, don't disturb consumer");
            return;
        }

        Intent intent = new Intent();
        intent.putExtra("sub_type", 4);
        NcIntentSender.sendNotifyInfo(ctx, intent, 0, 1);
    }
}
