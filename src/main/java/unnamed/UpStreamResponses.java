/*
 * Delivers upstream-message results to client apps and sends compressed uplink messages. A result
 * goes out either as a single event with message id, transaction id and error, or as a "batchSent"
 * JSON array of transactionId/msgId/ret objects. Both are sent by starting the package's service
 * for the given user, unless shouldSkipService says not to. Expired cached messages are answered
 * with ret 800300003 and then deleted from UpStreamCache.
 */
package unnamed;

import android.content.Intent;
import android.text.TextUtils;

import com.huawei.android.pushagent.PushService;
import com.huawei.android.pushagent.core.support.entity.UpStreamReq;
import com.huawei.android.pushagent.database.dao.UpStreamMessage;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class UpStreamResponses {
    /**
     * A running process always gets the result. Otherwise delivery is skipped when the package is
     * outside the power whitelist or has associated startup disabled. Example: a whitelisted
     * package without the startup block is served even when not running.
     */
    public static boolean shouldSkipService(String packageName, int userId) {
        return (!PassbyManager.getInstance().isInPowerWhiteList(packageName)
                || ForbidListStore.getInstance().isAssocStartupDisabled(packageName))
                && !PushUtils.isProcessRunning(PushService.getAppContext(), packageName, packageName, userId);
    }

    public static void sendErrorResponse(UpStreamReq req, String transactionId, int errCode) {
        UpStreamResponses.sendResultEvent(req, errCode, "send_error", transactionId);
        // The statistics code is 113 for the default target and 112 for any other.
        StatisticsReporter.reportResult(req.getPackageName(), UpStreamResponses.isDefaultTarget(req.getTo()) ? 113 : 112, errCode, 0L);
    }

    /**
     * With no expired messages, only a single event carrying timeoutCode is sent. Otherwise the
     * request's own timeout entry is appended last, so everything goes out in one batch. The
     * expired messages are deleted even when the batch delivery is skipped or fails.
     */
    public static void sendExpiredResponse(UpStreamReq req, String transactionId, int timeoutCode, List<UpStreamMessage> expiredMessages) {
        JSONArray batchArray = UpStreamResponses.buildBatchResponseArray(
                expiredMessages, 800300003);

        if (batchArray == null || batchArray.length() == 0) {
            UpStreamResponses.sendResultEvent(req, timeoutCode, "send_error", transactionId);
            PushLogger.forceDebug("upstream:no exp msg, only response exceed msg.");
        } else {
            JSONObject errorJson = UpStreamResponses.buildResponseJson(transactionId, req.getMsgId(), timeoutCode);
            if (errorJson != null) {
                batchArray.put(errorJson);
            }
            UpStreamResponses.sendBatchResponse(batchArray, req.getPackageName(), req.getUserId());
            UpStreamCache.deleteMessages(expiredMessages);
        }

    }

    public static void sendBatchResponse(JSONArray batchArray, String pkgName, int userId) {
        if (UpStreamResponses.shouldSkipService(pkgName, userId)) {
            PushLogger.forceInfoMessage("batch response,do not need to start:" + pkgName);
            return;
        }
        Intent msgIntent = new Intent("com.huawei.push.action.MESSAGING_EVENT");
        msgIntent.setPackage(pkgName);
        msgIntent.putExtra("message_type", "batchSent");
        msgIntent.putExtra("batchMsgbody", batchArray.toString());
        // Success means the returned pair's first element is non-null.
        if (ServiceIntentHelper.startService(PushService.getAppContext(), msgIntent, userId, false).first != null) {
            PushLogger.forceDebug("batch response,start service success,packageName:"
                    + pkgName);
        } else {
            PushLogger.forceWarnMessage("batch response,start service failed,packageName:"
                    + pkgName);
        }

    }

    /**
     * Returns true only when the service was started; a skipped or failed start gives false.
     */
    public static boolean sendResultEvent(UpStreamReq upStreamReq, int error, String messageType, String transactionId) {
        if (UpStreamResponses.shouldSkipService(upStreamReq.getPackageName(), upStreamReq.getUserId())) {
            PushLogger.forceInfoMessage(
                    "send result,do not need to start service,"
                            + "msgId=" + upStreamReq.getMsgId() + ",pkgName=" + upStreamReq.getPackageName());
            return false;
        }
        Intent resultIntent = new Intent("com.huawei.push.action.MESSAGING_EVENT");
        resultIntent.setPackage(upStreamReq.getPackageName());
        resultIntent.putExtra("message_type", messageType);
        resultIntent.putExtra("message_id", upStreamReq.getMsgId());
        resultIntent.putExtra("transaction_id", transactionId);
        resultIntent.putExtra("error", error);

        if (ServiceIntentHelper.startService(
                PushService.getAppContext(), resultIntent, upStreamReq.getUserId(), false).first != null) {
            return true;

        }
        PushLogger.forceWarnMessage("Start service for upstream failed, "
                + "message type:" + messageType + " message id:" + upStreamReq.getMsgId()
                + " error:" + error);
        return false;
    }

    /**
     * The sub-command byte selects the default group (-16) or another group (-14). Any exception
     * from the connection is logged and turned into false.
     */
    public static boolean sendCompressedXmppMessage(JSONObject request, boolean isDefaultGroup) {
        UpLinkMsg msg = new UpLinkMsg((byte) 66);
        msg.setSubCmdId((byte) (isDefaultGroup ? -16 : -14));
        msg.setPayload(request);
        msg.setCompress(true);
        // The message is compressed and passed to the push connection as it stands.
        msg.setSendMode(1);

        try {
            return ConnectManager.getPushConnection().send(msg);
        } catch (Exception e) {
            PushLogger.errorMessage("send compress xmpp message to push server exception");
            return false;
        }
    }

    public static boolean isModeOne(int sendMode) {
        return sendMode == 1;
    }

    /**
     * Maps error codes 0–4 and 7 to fixed result codes. Any other input, for example 5, gives
     * 800000004.
     */
    public static int mapErrorCode(int attsError) {
        switch (attsError) {
            case 0:
                return 0;
            case 1:
                return 800300001;
            case 2:
                return 800300004;
            case 3:
                return 800300005;
            case 4:
                return 800300006;
            case 7:
                return 800300007;
        }
        return 800000004;
    }

    /**
     * Sends nothing and deletes nothing when there are no expired messages.
     */
    public static void sendExpiredBatchResponse(List<UpStreamMessage> expiredMessages, String pkgName, int userId) {
        JSONArray batchArray = UpStreamResponses.buildBatchResponseArray(expiredMessages, 800300003);
        if (batchArray != null && batchArray.length() != 0) {
            PushLogger.forceDebug("batch response exp list,size = " + expiredMessages.size());
            UpStreamResponses.sendBatchResponse(batchArray, pkgName, userId);
            UpStreamCache.deleteMessages(expiredMessages);
        }
    }

    public static boolean isDefaultTarget(String target) {
        // A null or empty target also counts as the default.
        return "push.hcm.upstream".equals(target) || TextUtils.isEmpty(target);
    }

    /**
     * Returns null for a null or empty list, which callers treat the same as an empty array.
     */
    private static JSONArray buildBatchResponseArray(List<UpStreamMessage> messages, int errorCode) {
        if (messages == null || messages.size() == 0) {
            return null;
        }
        JSONArray array = new JSONArray();
        for (UpStreamMessage msg : messages) {
            JSONObject json = UpStreamResponses.buildResponseJson(
                    msg.getTransId(), msg.getMsgId(), errorCode);
            if (json != null) {
                array.put(json);
            }
        }
        return array;
    }

    /**
     * The object is created before any put, so the result is non-null. A null transactionId or
     * msgId just leaves that key out.
     */
    public static JSONObject buildResponseJson(String transactionId, String msgId, int statusCode) {
        JSONObject msg = null;
        try {
            msg = new JSONObject();
            msg.put("transactionId", transactionId);
            msg.put("msgId", msgId);
            msg.put("ret", statusCode);
        } catch (JSONException e) {
            PushLogger.errorMessage("upstream,assmble json object failed.");
        }
        return msg;
    }
}
