/*
 * Takes one downlink message through the inherited checks and picks a delivery path, returning a
 * PushResult whose code reports the outcome. The order is fixed: package substitution, permission,
 * token check, zone scheduling, then routing, stopping at the first refusal. Routing chooses a
 * passby broadcast, a start of the app's messaging service, or caching when the user is locked and
 * the service cannot run before unlock.
 */
package unnamed;

import android.content.Context;
import android.content.pm.ServiceInfo;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class MessageDispatcher extends BaseMessageHandler {
    public static PushResult dispatchMessage(Context ctx, PushMessage pushMessage) {
        PushResult pushResult = new PushResult();
        pushResult.setResultCode((byte) 0);
        replaceWithHmsPkg(ctx, pushMessage);
        if (!checkMessagePermission(ctx, pushMessage, pushResult)) {
            return pushResult;
        }
        // The token check is skipped only when the message has no subject id and the config skips
        // token checks for this package. A failed check returns the code it wrote.
        if ((TextUtils.isEmpty(pushMessage.getSubjectId()) && PushConfig.getInstance().isTokenCheckSkipped(pushMessage.getPkgName())) || checkTokenCheck(pushMessage, true, pushResult)) {
            if (!checkZoneMessage(ctx, pushMessage, pushResult)) {
                return pushResult;
            }
            routeMessage(ctx, pushMessage, pushResult);
        }
        return pushResult;
    }

    /**
     * Type 0 bodies are nested as {"msgContent":{"data":"<body text>"}} to match the passby
     * layout. Other types, or a JSON failure, return the body unchanged.
     */
    private static JSONObject wrapPassbyPayload(PushMessage pushMessage) {
        if (pushMessage.getMsgType() == 0) {
            PushLogger.warn("hcm push receive message type 0 passby message, modify message struct.");
            try {
                JSONObject content = new JSONObject();
                JSONObject wrapper = new JSONObject();
                content.put("data", pushMessage.getMsgBody().toString());
                wrapper.put("msgContent", content);
                return wrapper;
            } catch (JSONException e) {
                PushLogger.error("fail to modify msg struct");
            }
        }
        return pushMessage.getMsgBody();
    }

    private static void routeMessage(Context ctx, PushMessage pushMessage, PushResult pushResult) {
        ServiceInfo hmsMessageService = ServiceIntentHelper.getHmsMessageService(ctx, pushMessage.getPkgName(), pushMessage.getUserId());
        // 0 means no messaging service, 1 a service that is not direct-boot aware, and 2 a
        // direct-boot-aware service.
        int serviceState = hmsMessageService != null ? hmsMessageService.directBootAware ? 2 : 1 : 0;
        // On newer platforms the service path is always allowed. Older ones need starts to be
        // unrestricted and the start flag to be 1.
        boolean canStartService = DeviceFeature.isHigherVersion() || (!SystemFeature.isStartRestricted() && pushMessage.getStartFlag() == 1);
        if (serviceState == 0 || !canStartService) {
            JSONObject payload = wrapPassbyPayload(pushMessage);
            // With no service, only the inner data string is broadcast, so a type 0 body wrapped
            // above comes back as its original text. When a service exists but cannot be started,
            // the whole JSON goes out.
            dispatchPassby(ctx, pushMessage, serviceState == 0 ? extractMsgBody(payload) : payload.toString(), pushResult);
        } else if (PushUtils.isUserUnlocked() || serviceState != 1) {
            checkStartPermission(ctx, pushMessage, pushResult, hmsMessageService.name);
        } else {
            // A service that cannot run before unlock, with the user still locked: the message is
            // cached with code 51 and no statistics event is reported.
            CachedMessageManager.saveMessage(pushMessage);
            pushResult.setResultCode((byte) 51);
            return;
        }
        if (pushResult.getResultCode() == 0 || pushResult.getResultCode() == 28) {
            StatisticsReporter.reportEvent(18, StatisticsReporter.buildEventInfo(pushMessage.getMcMsgId(), pushMessage.getPkgName(), pushMessage.getMsgType()));
        }
    }

    /**
     * Falls back to the full JSON text when msgContent or data is missing or cannot be read.
     */
    private static String extractMsgBody(JSONObject message) {
        try {
            if (!message.has("msgContent")) {
                PushLogger.forceWarnMessage("msg not include msgContent");
                return message.toString();
            }
            JSONObject msgContent = message.getJSONObject("msgContent");
            if (msgContent.has("data")) {
                String data = msgContent.getString("data");
                PushLogger.forceInfoMessage("get extra data to msgBody");
                return data;
            }
            PushLogger.forceWarnMessage("msgContent not include data");
            return message.toString();
        } catch (JSONException e) {
            PushLogger.error("fail to parser msg");
            return message.toString();
        }
    }
}
