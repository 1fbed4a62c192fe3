/*
 * Carries out a revoke push message and answers it over the push connection. handleRevoke
 * validates the payload and saves a history record for the revoke itself. revokeAllRecords then
 * looks up the history records for the target notify id, package and user, and runs
 * processRevokeRecord on each one. Depending on the revoke action, that method tries the zone
 * scheduler, the passby cache, the cached-message store or the live notification. The live path
 * goes through revokeActiveNotification, which uses the PushNotificationListener singleton and may
 * update StickyNotificationStore or broadcast delete events to nc. The chosen PushState result
 * code becomes the response flag.
 */
package unnamed;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.service.notification.StatusBarNotification;

import com.huawei.android.pushagent.PushService;
import com.huawei.android.pushagent.database.dao.HistoryMsgBean;
import com.huawei.android.pushagent.model.listener.PushNotificationListener;

import java.util.List;

public abstract class NotificationRevoker {
    /**
     * Returns the first notification whose package, id and user all match, or null for a null or
     * empty array. pkgName must not be null, since equals is called on it. The user comes from
     * AdapterFactory's adapter applied to the notification's UserHandle.
     */
    private static StatusBarNotification findMatchingNotification(StatusBarNotification[] list, int notifyId, int userId, String pkgName) {
        if (list == null || list.length == 0) {
            return null;
        }

        for (StatusBarNotification notification : list) {
            int notificationUserId = AdapterFactory.getAdapter().getUserIdentifier(notification.getUser());
            if (pkgName.equals(notification.getPackageName())
                    && notification.getId() == notifyId && notificationUserId == userId) {
                PushLogger.forceDebug(notification.toString());
                return notification;
            }
        }
        return null;
    }

    /**
     * Checks run in a fixed order and the first that applies wins: action 3 with a successful zone
     * revoke, action 4 with the id cached in PassbyManager, or action 1 with a cached message
     * revoked. Each of these returns a fresh PushState whose code is not set here. Otherwise only
     * message types 1, 2 and 98 go on to the live notification. Any other type, including the -1
     * that handleRevoke saves, ends with code 3.
     */
    private static PushState processRevokeRecord(Context context, PushMessage pushMessage,
                                                 HistoryMsgBean historyMsgBean) {
        int notifyId = pushMessage.getRevokeNotifyId();
        String mcMsgId = historyMsgBean.getMcMsgId();
        int revokeAction = historyMsgBean.getRevokeAction();
        int msgType = historyMsgBean.getMsgType();
        StringBuilder logBuilder = new StringBuilder(128);
        logBuilder.append("revoke process, revoke mc id ").append(mcMsgId);
        logBuilder.append(", notify id ").append(notifyId);
        logBuilder.append(", action ").append(revokeAction);
        logBuilder.append(", msg type ").append(msgType);
        PushLogger.forceInfoMessage(logBuilder.toString());
        PushState pushState = new PushState();
        String pkgName = pushMessage.getPkgName();
        int userId = pushMessage.getRevokeUserId();
        if (revokeAction == 3 && ZoneMessageScheduler.revokeZoneMessage(mcMsgId, pkgName, userId)) {
            return pushState;
        } else if (revokeAction == 4 && PassbyManager.getInstance().isCached(mcMsgId)) {
            return pushState;
        } else if (revokeAction == 1 && CachedMessageManager.revokeMessage(mcMsgId, pkgName, userId)) {
            return pushState;
        } else if (msgType != 1 && msgType != 2 && msgType != 98) {
            PushLogger.forceWarnMessage("can't find the message, revoked failed.");
            pushState.setResultCode((byte) 3);
            return pushState;
        } else {
            // For example, action 7 on a type 1 message whose notification is already gone gets
            // code 2 and a false return, which sends the business delete event to the revoke's
            // user.
            if (!revokeActiveNotification(context, pushState, pushMessage, revokeAction, mcMsgId) && revokeAction == 7) {
                sendDeleteBusinessEvent(context, mcMsgId, userId);
            }
            return pushState;
        }
    }

    /**
     * clear comes last because the log line reads the flag. The cost is recorded from the
     * message's received time before sending.
     */
    private static void sendRevokeResponse(PushDataRspMessage pushDataRspMessage, PushMessage pushMessage) {
        pushDataRspMessage.recordCost(pushMessage.getReceivedTime());
        ConnectManager.getPushConnection().send(pushDataRspMessage);
        PushLogger.info("revoke response result code: " + pushDataRspMessage.getFlag());
        pushDataRspMessage.clear();
    }

    /**
     * Returns true only on a code 0 result. The checks fail fast in order: a disconnected listener
     * sets 4 and asks for a reconnect, a user outside PushUtils' user list sets 10, and a match
     * among snoozed notifications sets 9.
     */
    private static boolean revokeActiveNotification(
            Context context, PushState pushState, PushMessage pushMessage, int revokeAction, String mcMsgId) {
        if (!PushNotificationListener.getInstance(PushService.getAppContext()).isConnected()) {
            PushLogger.error("notification listener not connected, next will connecting...");
            PushNotificationListener.getInstance(PushService.getAppContext()).reconnect();
            pushState.setResultCode((byte) 4);
            return false;
        } else {
            int userId = pushMessage.getRevokeUserId();
            if (!PushUtils.getUserIdList().contains(userId)) {
                PushLogger.forceWarnMessage("the notification's user id not current user id, revoke failed.");
                pushState.setResultCode((byte) 10);
                return false;
            } else {
                String pkgName = pushMessage.getPkgName();
                int notifyId = pushMessage.getRevokeNotifyId();
                StatusBarNotification[] notifications = PushNotificationListener.getInstance(PushService.getAppContext()).getSnoozedNotifications();
                if (findMatchingNotification(notifications, notifyId, userId, pkgName) != null) {
                    PushLogger.forceInfoMessage("the notification has snoozed, revoke failed.");
                    pushState.setResultCode((byte) 9);
                    return false;
                } else {
                    // For action 6, the sticky is marked revoked before the active lookup, so it
                    // is marked even if the notification is already gone. This needs the state to
                    // track this package and id, and the current user to be 0.
                    if (revokeAction == 6) {
                        StickyNotificationStore stickyStore = StickyNotificationStore.getInstance();
                        if (stickyStore.getNotifyId() == notifyId && stickyStore.getPkgName().equals(pkgName)
                                && UserIdUtils.getCurrentUserId() == 0) {
                            StickyNotificationStore.getInstance().markRevoked();
                        }
                    }

                    // A match is dismissed and counts as success for any action. Without a match,
                    // actions 6 and 5 still set code 0 and send their delete event, and every
                    // other action, including the 0 used by revokeAllRecords, gets code 2.
                    notifications = PushNotificationListener.getInstance(PushService.getAppContext()).getActiveNotifications();
                    StatusBarNotification matchedNotification = findMatchingNotification(notifications, notifyId, userId, pkgName);
                    if (matchedNotification != null) {
                        dismissNotification(matchedNotification);
                        if (revokeAction == 6) {
                            sendDeleteStickyEvent(context, pkgName, notifyId);
                        }

                        pushState.setResultCode((byte) 0);
                        PushLogger.forceInfoMessage("revoke the notification success.");
                        return true;
                    } else if (revokeAction == 6) {
                        pushState.setResultCode((byte) 0);
                        sendDeleteStickyEvent(context, pkgName, notifyId);
                        return true;
                    } else if (revokeAction == 5) {
                        pushState.setResultCode((byte) 0);
                        sendDeleteCampaignEvent(context, pkgName, mcMsgId);
                        return true;
                    } else {
                        pushState.setResultCode((byte) 2);
                        PushLogger.forceInfoMessage("revoke the notification failed due to clicked or removed by user.");
                        return false;
                    }
                }
            }
        }
    }

    /**
     * The reconnect is only requested. A disconnected listener does not fail this check, so the
     * result depends only on checkRevokePayload.
     */
    private static boolean checkListenerAndValidate(PushMessage pushMessage, PushDataRspMessage pushDataRspMessage) {
        if (!PushNotificationListener.getInstance(PushService.getAppContext()).isConnected()) {
            PushLogger.forceInfoMessage("notification listener not connected, next will register...");
            PushNotificationListener.getInstance(PushService.getAppContext()).reconnect();
        }
        return checkRevokePayload(pushMessage, pushDataRspMessage);
    }

    /**
     * Sent as notify type 1 with sub_type 3 to user 0, carrying the package and mcMsgId.
     */
    private static void sendDeleteCampaignEvent(Context context, String pkgName, String mcMsgId) {
        PushLogger.forceDebug("send revoke event to nc for delete campaign db");
        Intent intent = new Intent();
        intent.putExtra("pkgName", pkgName);
        intent.putExtra("mcMsgId", mcMsgId);
        intent.putExtra("sub_type", 3);
        NcIntentSender.sendNotifyInfo(context, intent, 0, 1);
    }

    /**
     * On failure it sets flag 7 for an unparsable payload or a notify id of -1. It sets flag 5
     * when HistoryMsgManager already has a record for this mcMsgId and package. parsePayload is
     * called before getRevokeNotifyId is read.
     */
    private static boolean checkRevokePayload(PushMessage pushMessage, PushDataRspMessage pushDataRspMessage) {
        if (!pushMessage.parsePayload()) {
            PushLogger.error("the revoke msg payload is invalid");
            pushDataRspMessage.setFlag((byte) 7);
            return false;
        } else {
            int notifyId = pushMessage.getRevokeNotifyId();
            if (notifyId == -1) {
                PushLogger.error("revoke message but notify id invalid.");
                pushDataRspMessage.setFlag((byte) 7);
                return false;
            } else if (!HistoryMsgManager.existsHistoryMsg(pushMessage.getMcMsgId(), pushMessage.getPkgName())) {
                return true;
            } else {
                pushDataRspMessage.setFlag((byte) 5);
                PushLogger.warn("message id is duplicate");
                return false;
            }
        }
    }

    /**
     * The delete intent is fired first, with the extra is_revoke_event set to true. A cancelled
     * PendingIntent is only logged, and the notification is still cancelled below.
     */
    private static void dismissNotification(StatusBarNotification statusBarNotification) {
        if (statusBarNotification.getNotification().deleteIntent != null) {
            Intent intent = new Intent();
            intent.putExtra("is_revoke_event", true);

            try {
                PushLogger.forceDebug("Now sending the notification's delete intent.");
                statusBarNotification.getNotification().deleteIntent.send(PushService.getAppContext(), 0, intent);
            } catch (PendingIntent.CanceledException e) {
                PushLogger.forceWarnMessage("Delete PendingIntent is no longer allowing more intents to be sent through it.");
            }
        }

        // As the log says, the listener can't cancel ongoing notifications, so they are cancelled
        // by package and id through NotificationChannelUtils. All others are cancelled by key
        // through the listener.
        if (statusBarNotification.isOngoing()) {
            PushLogger.forceDebug("ongoing notification listener can't cancel, use nc context cancel.");
            NotificationChannelUtils.cancelNotification(statusBarNotification.getPackageName(), statusBarNotification.getId());
        } else {
            PushNotificationListener.getInstance(PushService.getAppContext()).cancelNotification(statusBarNotification.getKey());
        }
    }

    /**
     * The response starts with flag 0 and copies the id, control, cookie and token from the
     * request. If a check fails, the flag that check set is sent. Otherwise a history record with
     * msgType, revoked and revokeAction all set to -1 is saved before revoking.
     */
    public static void handleRevoke(Context context, PushMessage pushMessage) {
        PushDataRspMessage pushDataRspMessage = new PushDataRspMessage(pushMessage.getMcMsgId(),
                (byte) 0, pushMessage.getControl(), pushMessage.getCookie(), pushMessage.getToken());
        if (!checkListenerAndValidate(pushMessage, pushDataRspMessage)) {
            sendRevokeResponse(pushDataRspMessage, pushMessage);
        } else {
            HistoryMsgBean.Builder historyBuilder = new HistoryMsgBean.Builder().mcMsgId(pushMessage.getMcMsgId()).pkgName(
                    pushMessage.getPkgName());
            historyBuilder.msgType(-1).notifyId(pushMessage.getRevokeNotifyId()).revoked(-1);
            historyBuilder.userId(pushMessage.getRevokeUserId()).revokeAction(-1);
            // The saved record carries the same mcMsgId and package that checkRevokePayload looks
            // up with existsHistoryMsg.
            HistoryMsgManager.saveHistoryMsg(pushMessage.getMcMsgId(), historyBuilder);
            PushState pushState = revokeAllRecords(context, pushMessage);
            pushDataRspMessage.setFlag(pushState.getResultCode());
            sendRevokeResponse(pushDataRspMessage, pushMessage);
        }
    }

    /**
     * queryHistoryMsgs must return a non-null list. With no records, only the active notification
     * is tried, with action 0 and a null mcMsgId, and nothing is marked.
     */
    private static PushState revokeAllRecords(Context context, PushMessage pushMessage) {
        List<HistoryMsgBean> historyMsgList = HistoryMsgManager.queryHistoryMsgs(pushMessage.getRevokeNotifyId(),
                pushMessage.getPkgName(), pushMessage.getRevokeUserId());
        PushState pushState = new PushState();
        PushState successState = null;
        if (historyMsgList.isEmpty()) {
            PushLogger.forceWarnMessage("not found the revoke msg in db.");
            revokeActiveNotification(context, pushState, pushMessage, 0, null);
            return pushState;
        } else {
            // successState keeps the last record that reached code 0. Example: records A, B and C
            // ending in codes 2, 0 and 3 return B's state, and A, B and C are all marked revoked.
            // If none reaches 0, the last record's state is returned.
            for (HistoryMsgBean historyMsgBean : historyMsgList) {
                pushState = processRevokeRecord(context, pushMessage, historyMsgBean);
                if (pushState.getResultCode() == 0) {
                    successState = pushState;
                }
            }

            // Records are marked revoked only when at least one of them was revoked successfully.
            if (successState != null) {
                for (HistoryMsgBean historyMsgBean : historyMsgList) {
                    HistoryMsgManager.markRevoked(historyMsgBean);
                }
                return successState;
            }

            return pushState;
        }
    }

    /**
     * Control type 9 to the revoke's user, carrying only mcMsgId.
     */
    private static void sendDeleteBusinessEvent(Context context, String mcMsgId, int userId) {
        PushLogger.forceDebug("send revoke event to nc for delete business db");
        Intent intent = new Intent();
        intent.putExtra("mcMsgId", mcMsgId);
        NcIntentSender.sendControlInfo(context, intent, userId, 9);
    }

    /**
     * Control type 11 to user 0, carrying the package and notify id. revokeActiveNotification
     * sends it for action 6 whether or not a notification was found.
     */
    private static void sendDeleteStickyEvent(Context context, String pkgName, int notifyId) {
        PushLogger.forceDebug("send revoke event to nc for delete sticky db");
        Intent intent = new Intent();
        intent.putExtra("pkgName", pkgName);
        intent.putExtra("notifyId", notifyId);
        NcIntentSender.sendControlInfo(context, intent, 0, 11);
    }
}
