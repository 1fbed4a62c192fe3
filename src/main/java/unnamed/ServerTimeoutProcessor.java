/*
 * Handles an alarm that fires when the server did not answer in time. process logs the command
 * ids. For upstream commands, handleUpStreamFailure reads the upstream message from the intent and
 * either reports a send error to the app or caches the request for a later resend. For every
 * timeout, process then records the event, resets the connection and restarts the service. Any
 * exception is caught and logged, which also skips those closing steps.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Base64;

import com.huawei.android.pushagent.core.support.entity.UpStreamReq;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;

public class ServerTimeoutProcessor extends PushActionProcessor {
    private void handleUpStreamFailure(Intent intent, byte subCmd) {
        JSONObject object;
        try {
            String msg = intent.getStringExtra("upStreamMessage");
            // Text that cannot be parsed ends the method with only a warning.
            object = new JSONObject(msg);
        } catch (JSONException e) {
            PushLogger.forceWarnMessage("get upStreamMessage failed.");
            return;
        }

        String msgId = object.optString("msgId");
        String pkgName = object.optString("pkg");
        // Both msgId and pkg are needed to address the result or the cache entry; without either,
        // nothing is reported or cached.
        if (TextUtils.isEmpty(msgId) || TextUtils.isEmpty(pkgName)) {
            return;
        }

        int sendMode = intent.getIntExtra("sendMode", 0);
        // The statistic type is 113 by default and 112 for sub-command -14 or -13. For example, a
        // -14 timeout reports 112, while a -16 timeout keeps 113.
        int statType = 113;
        if (subCmd == -14 || subCmd == -13) {
            statType = 112;
        }
        String userId = object.optString("userId");
        // sendMode 0, also the default when the extra is missing, reports the failure straight to
        // the app. Any other mode caches the request, unless it already came from the cache, so a
        // failed resend is not cached again.
        if (sendMode == 0) {
            UpStreamReq req = new UpStreamReq(msgId, pkgName, UserIdUtils.parseUserId(userId));
            UpStreamResponses.sendResultEvent(req, 800000003, "send_error", null);
            StatisticsReporter.reportResult(pkgName, statType, 800000003, 0L);

        } else {
            boolean fromCache = intent.getBooleanExtra("fromCache", false);
            if (fromCache) {
                PushLogger.forceDebug("resend cache failed,do nothing.");
            } else {
                PushLogger.forceDebug("send failed,start to cache.");
                cacheUpStream(pkgName, msgId, statType, sendMode, object);
            }
        }
    }

    /**
     * Missing payload fields become "" or 0 through optString and optInt. groupKey is sent as the
     * recipient. The payload's data is the Base64 text that was sent; the cache keeps the app's
     * own text, which CacheResender encodes when it resends.
     */
    private void cacheUpStream(String pkgName, String msgId, int statType, int sendMode, JSONObject payload) {
        UpStreamReq req = new UpStreamReq();
        req.setPackageName(pkgName);
        req.setMsgId(msgId);
        // If the data text is not valid Base64, decode throws. The exception reaches the catch in
        // process, which then skips the reset and restart.
        req.setData(new String(Base64.decode(payload.optString("data"), Base64.DEFAULT), StandardCharsets.UTF_8));
        req.setMsgType(payload.optString("msgType"));
        req.setTtl(payload.optInt("ttl"));
        req.setCollapseKey(payload.optString("collapseKey"));
        req.setSendMode(sendMode);
        req.setReceiptMode(payload.optInt("requestReceipt"));
        req.setTo(payload.optString("groupKey"));

        String transactionId = payload.optString("transactionId");
        CacheResender.cacheMessage(req, transactionId);
        StatisticsReporter.reportResult(pkgName, statType, 800300009, 0L);
    }

    /**
     * Only cmd 66 with sub-command -14 or -16 counts as an upstream timeout.
     */
    private boolean isTimeoutCmd(byte cmd, byte subCmd) {
        return cmd == 66 && (subCmd == -14 || subCmd == -16);
    }

    @Override
    public void process(Context ctx, Intent intent) {
        try {
            long expectTriggerTime = intent.getLongExtra("expectTriggerTime", 0L);
            // Missing ids default to -1, which never passes isTimeoutCmd.
            byte cmdId = intent.getByteExtra("cmdId", (byte) -1);
            byte subCmdId = intent.getByteExtra("subCmdId", (byte) -1);
            StringBuilder bd = SharedStringBuilder.getSharedBuilder();
            bd.append("the response of server timeout, cmdId:").append(BitUtil.toHexString(cmdId));
            bd.append(", subCmdId:").append(BitUtil.toHexString(subCmdId)).append(", expectTriggerTime:");
            bd.append(expectTriggerTime).append(", current trigger time:").append(System.currentTimeMillis());
            PushLogger.info(bd.toString());

            if (isTimeoutCmd(cmdId, subCmdId)) {
                handleUpStreamFailure(intent, subCmdId);
            }

            // These steps run for every timeout, after any upstream handling.
            StatisticsReporter.reportEvent(306);
            NetRecord.add(306, (byte) 3);
            ConnectManager.getInstance().resetWithCode(266);
            ServiceManager.getInstance().restart(null);
        } catch (Exception e) {
            PushLogger.error("process server response timeout exception:", e);
        }
    }
}
