/*
 * Hands a notification-type push message to its app as a data message. It uses a broadcast when
 * DeviceFeature says starting a service is unsupported, and otherwise starts the remote message
 * service. It then reports statistics event 18 when the result code is 0 or 28.
 */
package unnamed;

import android.content.Context;

class NotificationSender {

    /**
     * While the user is still locked and userId is 1, the message is stored in
     * CachedMessageManager with code 51 instead of being delivered.
     */
    private static void sendDataMessage(Context context, PushState pushState, PushMessage pushMessage, int userId) {
        if (!PushUtils.isUserUnlocked() && userId == 1) {
            CachedMessageManager.saveMessage(pushMessage);
            pushState.setResultCode((byte) 51);
        } else {
            BaseMessageHandler.startRemoteMessageService(context, pushMessage, pushState, null);
        }
    }

    static void sendNotificationMessage(Context context, PushResult pushResult, PushMessage pushMessage, int userId) {
        if (!DeviceFeature.isServiceStartSupported()) {
            sendByBroadcast(context, pushMessage);
            pushResult.setResultCode((byte) 0);
            PushLogger.info("send notification to data message by broadcast for: " + pushMessage.getPkgName() + ",msgID:" + pushMessage.getMcMsgId());
        } else {
            // pushResult must be a PushState at runtime, or this cast throws ClassCastException.
            // The broadcast branch sets code 0 unconditionally, so it always reports event 18.
            sendDataMessage(context, (PushState)pushResult, pushMessage, userId);
            PushLogger.info("send notification to data message by start service for: " + pushMessage.getPkgName() + ",msgID:" + pushMessage.getMcMsgId());
        }

        if (pushResult.getResultCode() == 0 || pushResult.getResultCode() == 28) {
            StatisticsReporter.reportEvent(18, StatisticsReporter.buildEventInfo(pushMessage.getMcMsgId(), pushMessage.getPkgName(), pushMessage.getMsgType()));
        }
    }

    private static void sendByBroadcast(Context context, PushMessage pushMessage) {
        String passbyBody = pushMessage.getMsgBody().toString();
        BaseMessageHandler.sendPassbyBroadcast(context, pushMessage, passbyBody);
    }
}
