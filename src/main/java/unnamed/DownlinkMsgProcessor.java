/*
 * Handles downlink push data messages and answers each one except revokes, which go to
 * NotificationRevoker. handle builds a response carrying the message id, control, cookie and
 * token. It answers an unparsable payload at once. Otherwise processDownlinkMsg sets the response
 * flag and payload, either from the duplicate path or from MsgTypeDispatcher, records the message
 * in history, and sends the response. releaseResources then runs follow-up work. Every log line is
 * built in one static StringBuilder, which each use clears first.
 */
package unnamed;

import android.content.Context;
import android.text.TextUtils;

import com.huawei.android.pushagent.database.dao.HistoryMsgBean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DownlinkMsgProcessor extends BaseHandler {
    /**
     * Shared by every call and every instance; each method resets it with setLength(0) before
     * appending, so text from an earlier message never leaks into a log line.
     */
    private static final StringBuilder logBuilder = new StringBuilder(128);

    /**
     * Runs only after processDownlinkMsg; the revoke and parse-failure returns in handle skip it.
     */
    private void releaseResources(Context context) {
        CacheResender.resendCacheIfNeeded(context);
        SwitchCacheManager.getInstance().reportOnDownlink();
    }

    private void processDownlinkMsg(Context context, PushMessage pushMessage, PushDataRspMessage response) {
        logBuilder.setLength(0);
        logBuilder.append("process downlink msg msgType:").append(pushMessage.getMsgType());
        logBuilder.append(", userId:").append(pushMessage.getRevokeUserId());
        PushLogger.info(logBuilder.toString());

        String mcMsgId = pushMessage.getMcMsgId();
        // Duplicates are found by mcMsgId together with package name, so the same id under another
        // package is processed normally.
        if (HistoryMsgManager.existsHistoryMsg(mcMsgId, pushMessage.getPkgName())) {
            // already handled: acknowledge as duplicate without processing it again
            response.setFlag((byte) 0x17);
            // This only fills the payload; the shared sendResponse call below does the actual send
            // for both branches.
            sendDuplicateResponse(pushMessage, response);
            PushLogger.forceInfoMessage("msgId has cached, do not sent again");
        } else {
            PushResult result = MsgTypeDispatcher.dispatchByMsgType(context, pushMessage.getMsgType(), pushMessage);
            response.setFlag(result.getResultCode());
            int revocable = result.getRevocable();
            // -1 means the dispatcher left revocability unset, so it is derived from the result
            // code and message type, e.g. code 0 with msgType 2 gives 1 and code 5 gives 0.
            if (revocable == -1) {
                revocable = isRevocable(result.getResultCode(), pushMessage.getMsgType());
            }
            int revokeAction = result.getRevokeAction();
            // Same -1 convention; e.g. result code 48 maps to revoke action 5.
            if (revokeAction == -1) {
                revokeAction = mapRevokeAction(result.getResultCode());
            }
            logBuilder.setLength(0);
            logBuilder.append("downlink msg process revocable:").append(revocable);
            logBuilder.append(", revoke action:").append(revokeAction);
            PushLogger.info(logBuilder.toString());
            setResponsePayload(result, response);
            // Saving the history with revoked 0 is what makes a redelivery of the same mcMsgId
            // take the duplicate branch above.
            HistoryMsgBean.Builder builder = new HistoryMsgBean.Builder().mcMsgId(mcMsgId).pkgName(pushMessage.getPkgName());
            builder.msgType(pushMessage.getMsgType()).notifyId(result.getRevokeNotifyId()).revoked(0);
            builder.userId(pushMessage.getRevokeUserId()).revokeAction(revokeAction);
            HistoryMsgManager.saveHistoryMsg(mcMsgId, builder);
        }
        sendResponse(response, pushMessage);
        // Message types 0, 3 and 99 skip the live-event report; every other type triggers it.
        switch (pushMessage.getMsgType()) {
            case 0:
            case 3:
            case 99:
                break;
            default:
                LiveNotifyHandler.reportLiveEvents(context);
                break;
        }
    }

    /**
     * Adds "e" only for non-empty result text and "formIds" only for a non-empty actions array. If
     * a put fails, the payload is not set in this call and the error is logged.
     */
    private void setResponsePayload(PushResult result, PushDataRspMessage response) {
        try {
            JSONObject jsonObj = new JSONObject();
            if (!TextUtils.isEmpty(result.getResultText())) {
                jsonObj.put("e", result.getResultText());
            }
            if (PowerStatus.isEnable() && PowerStatus.isPending()) {
                jsonObj.put("clientStatus", PowerStatus.getDeviceStatus());
                // Clearing the pending flag means the device status is attached to only one
                // response until something sets it pending again.
                PowerStatus.setPending(false);
            }
            if (result.getActions() != null && result.getActions().length() != 0) {
                jsonObj.put("formIds", result.getActions());
            }
            response.setPayload(jsonObj);
        } catch (JSONException e) {
            PushLogger.error("downlink msg response(0x45) set payload error:", e);
        }
    }

    /**
     * Maps result codes 27 and 51 to 1, 48 to 5, 49 to 3, and every other code to 0.
     */
    private int mapRevokeAction(int resultCode) {
        int action;
        switch (resultCode) {
            case 27:
            case 51:
                action = 1;
                break;
            case 48:
                action = 5;
                break;
            case 49:
                action = 3;
                break;
            default:
                action = 0;
                break;
        }
        return action;
    }

    private void sendResponse(PushDataRspMessage response, PushMessage pushMessage) {
        // Cost is recorded against the message's received time before sending, so it covers the
        // whole processing time.
        response.recordCost(pushMessage.getReceivedTime());
        ConnectManager.getPushConnection().send(response);
        logBuilder.setLength(0);
        logBuilder.append("the response msg cmd type is:0x").append(response.getCmdName());

        logBuilder.append(",msgId:").append(pushMessage.getMcMsgId());
        // Only type 5 messages log an activity id.
        if (pushMessage.getMsgType() == 5) {
            logBuilder.append(",activityId:").append(pushMessage.getActivityId());
        }
        logBuilder.append(",displayPkgName:").append(pushMessage.getPkgName());
        logBuilder.append(",flag:").append(BitUtil.toHexString(response.getFlag()));
        PushLogger.info(logBuilder.toString());
        // Cleared only after logging, because the log line reads the response flag.
        response.clear();
    }

    /**
     * A duplicate acknowledgement echoes the body's formId as a one-element formIds array; a
     * missing or empty formId yields an empty JSON object.
     */
    private void sendDuplicateResponse(PushMessage pushMessage, PushDataRspMessage response) {
        try {
            JSONObject payload = new JSONObject();
            String formId = pushMessage.getMsgBody().optString("formId");
            if (!TextUtils.isEmpty(formId)) {
                payload.put("formIds", new JSONArray().put(formId));
            }
            response.setPayload(payload);
        } catch (JSONException e) {
            PushLogger.error("duplicate msg response(0x45) set payload error:", e);
        }
    }

    /**
     * A nonzero code is revocable (1) only for 24–27, 48, 49 and 51, e.g. 26 gives 1 and 19 gives
     * 0. Code 0 is revocable only for msgType 1, 2 or 98.
     */
    private int isRevocable(int resultCode, int msgType) {
        PushLogger.forceDebug("downlink msg process code:" + resultCode);
        if (resultCode != 0) {
            switch (resultCode) {
                case 24:
                case 25:
                case 26:
                case 27:
                    break;
                default:
                    switch (resultCode) {
                        case 48:
                        case 49:
                        case 51:
                            break;
                        default:
                            return 0;
                    }
            }
            return 1;
        } else {
            switch (msgType) {
                case 1:
                case 2:
                case 98:
                    return 1;
                default:
                    return 0;
            }
        }
    }

    @Override
    public void handle(Context context, BaseMsg message) {
        PushLogger.forceDebug("enter downlink msg processor.");
        if (message instanceof PushMessage) {
            PushMessage pushMessage = (PushMessage) message;
            // Revokes go to NotificationRevoker and get no response from this method.
            if (pushMessage.isRevoke()) {
                NotificationRevoker.handleRevoke(context, pushMessage);
                return;
            }
            // The flag starts at 0 and is overwritten on every path that sends this response.
            PushDataRspMessage response = new PushDataRspMessage(pushMessage.getMcMsgId(), (byte) 0, pushMessage.getControl(), pushMessage.getCookie(), pushMessage.getToken());
            if (!pushMessage.parsePayload()) {
                // A payload that fails to parse gets flag -110 and an empty JSON payload, with no
                // history record.
                response.setFlag((byte) -110);
                response.setPayload(new JSONObject());
                sendResponse(response, pushMessage);
                return;
            }
            processDownlinkMsg(context, pushMessage, response);
            releaseResources(context);
        }
    }
}
