/*
 * Gates incoming live-notification pushes and tracks the live notifications that are posted or
 * removed. handleLive runs unlock, feature, permission, token, notification-enabled and channel
 * checks. It then compares the push's version with the one LiveInfoDao stores for the user,
 * package and activity, and broadcasts only newer versions to the notification center.
 * onLiveNotificationPosted and removeLiveRecord keep that stored record in step with the status
 * bar; here a record is created only when an operation-0 live notification is posted. Report rows
 * pile up in LiveReportDao, and reportLiveEvents sends them in one broadcast, then deletes them.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;

import com.huawei.android.os.UserHandleEx;
import com.huawei.android.pushagent.database.dao.LiveInfo;
import com.huawei.android.pushagent.database.dao.LiveReportInfo;

import java.util.List;

import org.json.JSONException;

public class LiveNotifyHandler extends BaseMessageHandler {
    /**
     * The result starts at 0 and each failing gate overwrites it and returns at once, so the first
     * failing check decides the code; a message that passes every gate returns 0 after the
     * broadcast.
     */
    public static PushResult handleLive(Context context, PushMessage pushMessage) {
        PushResult result = new PushResult();
        result.setResultCode((byte) 0);
        if (!PushUtils.isUserUnlocked()) {
            result.setResultCode((byte) -102);
            return result;
        } else if (!DeviceFeature.Flags.liveNotifySupported || PackageHelper.getPushAgentVersionCode() < 110119100L) {
            result.setResultCode((byte) 31);
            return result;
        } else if (!checkMessagePermission(context, pushMessage, result)) {
            return result;
        } else {
            if (!checkTokenCheck(pushMessage, true, result)) {
                return result;
            }
            if (!checkNotificationEnabled(pushMessage)) {
                result.setResultCode((byte) 9);
                return result;
            } else if (!PushFeatureFlags.supportsPushAdvanced() && !checkChannelAllowDisplay(context, pushMessage)) {
                result.setResultCode((byte) 18);
                return result;
            } else {
                // Only the first matching row is used; no row means no live notification was
                // recorded for this activity, giving -101.
                List<LiveInfo> liveInfos = LiveInfoDao.queryLiveInfo(pushMessage.getUserId(), pushMessage.getPkgName(), pushMessage.getActivityId());
                if (liveInfos.size() == 0) {
                    result.setResultCode((byte) -101);
                    return result;
                }
                int version = liveInfos.get(0).getVersion();
                int newVersion = pushMessage.getVersion();
                // Example: with stored 3, an incoming 3 or 2 gives -100, while 4 replaces the
                // stored value and is sent. A stored negative version, such as the -1 saved when
                // the posted notification had none, accepts any incoming version.
                if (version >= 0 && newVersion <= version) {
                    result.setResultCode((byte) -100);
                    return result;
                } else {
                    // The version is saved before the broadcast, so a duplicate push handled after
                    // this call is rejected by the check above.
                    liveInfos.get(0).setVersion(newVersion);
                    LiveInfoDao.updateLiveInfo(liveInfos.get(0));
                    sendLiveToNotificationCenter(context, pushMessage);
                    return result;
                }
            }
        }
    }

    /**
     * Builds a report from a Bundle rather than a StatusBarNotification, with operation 0 and
     * report type 1 fixed. A missing liveType becomes -1 and a missing notifyId becomes 0 through
     * Bundle.getLong.
     */
    public static void reportLiveEvent(Bundle bundle, int resultCode, String errorMsg) {
        LiveReportInfo info = new LiveReportInfo();
        info.setOperation(0);
        info.setReportType(1);
        info.setNotifyId(bundle.getLong("notifyId"));
        info.setPkgName(bundle.getString("pkgName"));
        info.setType(bundle.getInt("liveType", -1));
        info.setLiveEvent(bundle.getString("liveEvent"));
        info.setResultCode(resultCode);
        info.setErrorMsg(errorMsg);
        info.setTimeStamp(System.currentTimeMillis());
        LiveReportDao.saveLiveReportInfo(info);
    }

    public static void reportLiveNotification(StatusBarNotification sbn, int event, int deleteReason, int parseCodeAndErrorMsg) {
        // Only ongoing notifications carrying the live type, event and operation extras are
        // reported, and only when belongId is "1".
        if (sbn != null && isLiveNotification(sbn) && PushConfig.getInstance().getBelongId().equals("1")) {
            LiveReportDao.saveLiveReportInfo(buildLiveReportInfo(sbn, event, deleteReason, parseCodeAndErrorMsg));
        }
    }

    /**
     * Copies the package, notification id, message ids and live extras. Absent int extras default
     * to -1, except capsuleType, which becomes 0 through Bundle.getInt when the capsule bundle
     * lacks it. parseCodeAndErrorMsg is stored as the result code.
     */
    private static LiveReportInfo buildLiveReportInfo(StatusBarNotification sbn, int event, int deleteReason, int parseCodeAndErrorMsg) {
        LiveReportInfo notificationInfo = new LiveReportInfo();
        notificationInfo.setPkgName(sbn.getPackageName());
        notificationInfo.setNotifyId(sbn.getId());
        Bundle bundle = sbn.getNotification().extras;
        notificationInfo.setMcMsgId(bundle.getString("mcMsgId"));
        notificationInfo.setClientMsgId(bundle.getString("clientMsgId"));
        notificationInfo.setReportType(event);
        notificationInfo.setOperation(bundle.getInt("notification.live.operation", -1));
        notificationInfo.setExternalType(bundle.getInt("notification.live.externalType", -1));
        Bundle capsuleBundle = bundle.getBundle("notification.live.capsule");
        if (capsuleBundle != null) {
            notificationInfo.setCapsuleType(capsuleBundle.getInt("notification.live.capsuleType"));
        }
        Bundle featureBundle = bundle.getBundle("notification.live.feature");
        if (featureBundle != null) {
            notificationInfo.setExtendType(featureBundle.getInt("notification.live.feature.extendType", -1));
        }
        notificationInfo.setType(bundle.getInt("notification.live.type", -1));
        notificationInfo.setVersion(bundle.getInt("notification.live.version", -1));
        notificationInfo.setDeleteReason(deleteReason);
        notificationInfo.setLiveEvent(bundle.getString("notification.live.event"));
        notificationInfo.setResultCode(parseCodeAndErrorMsg);
        notificationInfo.setTimeStamp(System.currentTimeMillis());
        return notificationInfo;
    }

    /**
     * For an operation-0 live notification, the stored record is replaced by one holding the
     * notification's version, or -1 if absent. Later pushes for that activity are still checked
     * against it. The post is reported with type 2.
     */
    public static void onLiveNotificationPosted(StatusBarNotification sbn) {
        if (sbn != null && isLiveNotification(sbn)) {
            if (sbn.getNotification().extras.getInt("notification.live.operation", -1) == 0) {
                // The key is the owning user, package and notification id, the same triple
                // handleLive queries with the message's user id, package name and activity id.
                int userId = UserHandleEx.getIdentifier(sbn.getUser());
                String pkgName = sbn.getPackageName();
                int activityId = sbn.getId();
                LiveInfoDao.deleteLiveInfo(userId, pkgName, activityId);
                LiveInfoDao.saveLiveInfo(userId, pkgName, activityId, sbn.getNotification().extras.getInt("notification.live.version", -1));
            }
            if (PushConfig.getInstance().getBelongId().equals("1")) {
                LiveReportDao.saveLiveReportInfo(buildLiveReportInfo(sbn, 2, -1, -1));
            }
        }
    }

    /**
     * Unlike onLiveNotificationPosted, no record is kept, so later pushes for this activity get
     * -101.
     */
    public static void removeLiveRecord(StatusBarNotification sbn) {
        if (sbn != null && isLiveNotification(sbn)) {
            LiveInfoDao.deleteLiveInfo(UserHandleEx.getIdentifier(sbn.getUser()), sbn.getPackageName(), sbn.getId());
        }
    }

    /**
     * A live notification is ongoing and has all three extras; their values are not checked here.
     */
    private static boolean isLiveNotification(StatusBarNotification sbn) {
        if (!sbn.isOngoing()) {
            return false;
        }
        Bundle bundle = sbn.getNotification().extras;
        if (!bundle.containsKey("notification.live.type") || !bundle.containsKey("notification.live.event") || !bundle.containsKey("notification.live.operation")) {
            return false;
        }
        return true;
    }

    /**
     * Sends the full message body to the push agent package as notifyType 5. The channel id gets
     * the "mute" prefix unless the body's "mute" is false, since optBoolean defaults to true.
     * Example: with "mute" absent the id is "com.huawei.android.pushagent.mute" followed by the
     * random tag for priority 0.
     */
    private static void sendLiveToNotificationCenter(Context context, PushMessage pushMessage) {
        PushLogger.forceDebug("try to send live notification to NC");
        Intent intent = new Intent("com.huawei.intent.action.PUSH");
        intent.putExtra("pkgName", pushMessage.getPkgName());
        intent.putExtra("selfshow_msgid", pushMessage.getMcMsgId());
        intent.putExtra("haStorageId", pushMessage.getHaStorageId());
        intent.putExtra("biUrl", GrsClient.getInstance().getUrl(PushConfig.getInstance().getCountryCode(), pushMessage.getHaStorageId()));
        intent.putExtra("selfshow_info", pushMessage.getMsgBody().toString());
        String channelIdTag = RandomIdUtils.getChannelRandomId(pushMessage.getPkgName(), 0);
        boolean isMuteMsg = pushMessage.getMsgBody().optBoolean("mute", true);
        StringBuilder channelId = new StringBuilder().append(isMuteMsg ? "com.huawei.android.pushagent.mute" : "com.huawei.android.pushagent");
        intent.putExtra("nc_channel_id", channelId.append(channelIdTag).toString());
        intent.putExtra("notifyType", 5);
        intent.setFlags(268435488);
        intent.setPackage("com.huawei.android.pushagent");
        // When the notification center is not already cached as doze-whitelisted, a temporary
        // whitelist entry for the configured duration is added before the broadcast.
        if (!DozeWhitelistHelper.isNcInDozeWhitelistCached()) {
            DozeWhitelistHelper.addDozeTempWhitelist("com.huawei.android.pushagent", PushConfig.getInstance().getDozeWhitelistDuration());
        }
        PushUtils.sendBroadcastToUser(context, intent, pushMessage.getUserId());
    }

    /**
     * Runs only on devices that support live notifications and only when belongId is "1". All
     * pending rows go out in one broadcast to the current user, then are deleted. If JSON
     * conversion throws, nothing is deleted and the rows wait for the next call.
     */
    public static void reportLiveEvents(Context context) {
        if (!DeviceFeature.Flags.liveNotifySupported) {
            return;
        }
        if (PushConfig.getInstance().getBelongId().equals("1")) {
            try {
                List<LiveReportInfo> list = LiveReportDao.queryLiveReportInfos();
                if (list.isEmpty()) {
                    PushLogger.forceInfoMessage("no need to report live event");
                    return;
                }
                Intent intent = new Intent("com.huawei.android.push.action.LIVE_REPORT_INFO");
                intent.putExtra("liveReportInfo", LiveReportConverter.toJson(list));
                intent.setPackage("com.huawei.android.pushagent");
                PushUtils.sendBroadcastToUser(context, intent, UserIdUtils.getCurrentUserId());
                LiveReportDao.deleteLiveReportInfos(list);
            } catch (JSONException e) {
                PushLogger.errorMessage("report live info occurs JsonException");
            }
        }
    }
}
