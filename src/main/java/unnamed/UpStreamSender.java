package unnamed;

import com.huawei.android.pushagent.core.support.entity.UpStreamReq;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends one upstream message to the push server as command 66: sub-command -16 for the default
 * group, -14 for another group, compressed. Its payload has the first-level fields of a cached
 * resend (CacheResender), with the data already in Base64.
 */
public final class UpStreamSender {
    private UpStreamSender() {
    }

    public static void sendUpStream(UpStreamReq req, String token, String sign, String transactionId) {
        boolean isDefault = UpStreamResponses.isDefaultTarget(req.getTo());
        JSONObject payload = new JSONObject();
        try {
            payload.put("cmdid", isDefault ? -16 : -14);
            payload.put("pkg", req.getPackageName());
            payload.put("userId", String.valueOf(req.getUserId()));
            payload.put("msgId", req.getMsgId());
            payload.put("data", req.getData());
            payload.put("token", token);
            payload.put("tokenSign", sign);
            payload.put("msgType", req.getMsgType());
            payload.put("ttl", req.getTtl());
            payload.put("collapseKey", req.getCollapseKey());
            payload.put("transactionId", transactionId);
            // Only the default group carries the receipt request.
            if (isDefault) {
                payload.put("requestReceipt", req.getReceiptMode());
            } else {
                payload.put("groupKey", req.getTo());
            }
        } catch (JSONException e) {
            PushLogger.errorMessage("assemble upstream message failed.");
            return;
        }

        UpLinkMsg msg = new UpLinkMsg((byte) 66);
        msg.setSubCmdId((byte) (isDefault ? -16 : -14));
        msg.setPayload(payload);
        msg.setCompress(true);
        // The send mode travels with the message so a server timeout knows whether to cache it.
        msg.setSendMode(req.getSendMode());
        if (!ConnectManager.getPushConnection().send(msg)) {
            PushLogger.forceWarnMessage("send upstream message failed, msgId: " + req.getMsgId());
        }
    }
}
