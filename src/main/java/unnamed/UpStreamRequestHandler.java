/*
 * Sends an app's upstream message to the push server after a chain of checks. Each failed check
 * answers through both replyWithCode and UpStreamResponses with its own code: missing token,
 * missing token sign, empty data, oversized encoded data and flow limit. When the connection is
 * down, a reconnect is started and the message is either cached for resend or rejected, depending
 * on its send mode. Only a connected send replaces the data with its Base64 form and responds with
 * an empty BaseResp.
 */
package unnamed;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Pair;

import com.huawei.android.pushagent.PushService;
import com.huawei.android.pushagent.core.support.entity.BaseResp;
import com.huawei.android.pushagent.core.support.entity.UpStreamReq;

import java.nio.charset.StandardCharsets;

public class UpStreamRequestHandler extends BaseRequestHandler<UpStreamReq> {
    private void ensureUserId(UpStreamReq entity) {
        if (this.isLegacyClient()) {
            entity.setUserId(UserIdUtils.getCurrentUserId());
        }
    }

    /**
     * Send mode one caches the message with its transaction id for later resend; any other mode
     * gets an error response with code 800000003.
     */
    private void dispatchUpStream(UpStreamReq entity, String transactionId) {
        if (UpStreamResponses.isModeOne(entity.getSendMode())) {
            CacheResender.cacheMessage(entity, transactionId);
        } else {
            UpStreamResponses
                .sendErrorResponse(entity, transactionId,  800000003);
        }
    }

    /**
     * Returns null for empty data or an encoding failure, and onRequest treats both the same as
     * empty data.
     */
    private String encodeData(UpStreamReq entity) {
        String data = entity.getData();
        if (TextUtils.isEmpty(data)) {
            return null;
        }

        try {
            return Base64.encodeToString(data.getBytes(StandardCharsets.UTF_8), Base64.DEFAULT);
        } catch (Exception ignore) {
            PushLogger.error("UpStreamRequest get data failed.");
            return null;
        }
    }

    /**
     * When no connection exists, this starts a connect for the package but does not wait for it,
     * so the current message still takes the not-connected path.
     */
    private boolean ensureConnected(Context ac, String packageName) {
        if (ConnectManager.getPushConnection().isConnected()) {
            return true;
        }

        PushLogger.forceInfoMessage("push connection not exist, reconnect it.");
        ServiceManager.getInstance().connectPushServer(packageName);
        return false;
    }

    @Override
    protected void onRequest(UpStreamReq entity) {
        PushLogger.info(entity.toString());
        String packageName = entity.getPackageName();
        String transactionId = this.requestInfo.getTransactionId();
        this.ensureUserId(entity);
        Pair<String, String> tokenAndSign =
            TokenManager
                .getTokenAndSign(packageName, entity.getUserId(), null);
        String token = tokenAndSign.first;
        if (TextUtils.isEmpty(token)) {
            PushLogger.forceWarnMessage("UpStreamRequest token is null");
            this.replyWithCode(800000000);
            UpStreamResponses
                .sendErrorResponse(entity, transactionId, 800000000);
        } else {
            String sign = tokenAndSign.second;
            if (TextUtils.isEmpty(sign)) {
                PushLogger.forceWarnMessage("UpStreamRequest token sign is null");
                this.replyWithCode(800000001);
                UpStreamResponses
                    .sendErrorResponse(entity, transactionId, 800000001);
            } else {
                String data = this.encodeData(entity);
                if (TextUtils.isEmpty(data)) {
                    PushLogger.forceWarnMessage("UpStreamRequest data is empty ");
                    this.replyWithCode(800300001);
                    UpStreamResponses
                        .sendErrorResponse(entity, transactionId,  800300001);
                } else {
                    // The limit applies to the Base64 text, including the line breaks
                    // Base64.DEFAULT adds. For example, 700 bytes give 936 characters plus breaks
                    // and pass, while 768 bytes already give 1024 characters before breaks and
                    // fail.
                    if (data.length() > 1024) {
                        this.replyWithCode(800300000);
                        UpStreamResponses
                            .sendErrorResponse(entity, transactionId, 800300000);
                        // After both error replies, the exception is still thrown to the caller of
                        // onRequest.
                        throw new IllegalArgumentException(
                            "Message exceeded the maximum payload size.");
                    }

                    if (FlowControl.checkFlowLimit(packageName, entity.getUserId())) {
                        PushLogger.forceWarnMessage("UpStreamRequest, is over flow control.");
                        this.replyWithCode(800300011);
                        UpStreamResponses
                            .sendErrorResponse(entity, transactionId, 800300011);
                    } else {
                        Context ac = PushService.getAppContext();
                        if (!this.ensureConnected(ac, packageName)) {
                            PushLogger.forceWarnMessage("UpStreamRequest server connection is invalid");
                            this.replyWithCode(800000003);
                            this.dispatchUpStream(entity, transactionId);
                        } else {
                            // The request's data is replaced by the encoded form only on this
                            // path, right before it is sent.
                            entity.setData(data);
                            UpStreamSender.sendUpStream(entity, token, sign, transactionId);
                            PushLogger.forceInfoMessage("UpStreamRequest response call success");
                            this.responder
                                .respond(new BaseResp());
                        }
                    }
                }
            }
        }
    }
}
