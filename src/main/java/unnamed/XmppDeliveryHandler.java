/*
 * Handles a delivery receipt for an upstream message. It reads the package, message id, user and
 * transaction from the payload, forwards the status to the app, records the delivery and reports
 * it. Any non-zero status is replaced by 800300010 before forwarding, so the app sees either 0 or
 * that code.
 */
package unnamed;

import android.content.Context;
import android.text.TextUtils;

import com.huawei.android.pushagent.core.support.entity.UpStreamReq;

import org.json.JSONObject;

public class XmppDeliveryHandler extends BaseHandler {
    @Override
    public void handle(Context ctx, BaseMsg msg) {
        CmdMsg cmdMessage = (CmdMsg)msg;
        PushLogger.info("receive xmpp delivery result start.");
        JSONObject payload = cmdMessage.getPayload();
        if (payload == null) {
            PushLogger.forceWarnMessage("delivery request,payload is null.");
            return;
        }
        // With a null fallback, a missing pkg becomes null, which TextUtils.isEmpty rejects.
        String pkg = payload.optString("pkg", null);
        if (TextUtils.isEmpty(pkg)) {
            PushLogger.forceWarnMessage("Package name is null from server response for xmpp delivery.");
            return;
        }
        String msgId = payload.optString("msgId");
        String userId = payload.optString("userId");
        String transId = payload.optString("transactionId");
        int status = payload.optInt("status");
        if (status != 0) {
            status = 800300010;
        }

        UpStreamReq req = new UpStreamReq(msgId, pkg, UserIdUtils.parseUserId(userId));
        boolean sent = UpStreamResponses.sendResultEvent(req, status, "delivery", transId);

        // errno records whether the result event was sent (0) or not (1), not the delivery status.
        int errno = sent ? 0 : 1;
        DeliveryStatusStore.updateDelivery(pkg, msgId, transId, (byte) errno);
        StatisticsReporter.reportResult(pkg, 115, errno, 0L);
        PushLogger.forceInfoMessage("receive xmpp delivery result end,msgId=" + msgId + ", retCode=" + errno);
    }
}
