/*
 * Handles the server's answer to upstream messages. It reads the package, ids and return code from
 * the payload and ends early if the payload or the package is missing. It reports the mapped
 * result once for a single message, or as a batch when a msgMore array is present. If the first
 * message id is still cached, it deletes every id in the response from UpStreamCache. Finally it
 * sends a statistics event whose id depends on the sub-command.
 */
package unnamed;

import android.content.Context;
import android.text.TextUtils;

import com.huawei.android.pushagent.core.support.entity.UpStreamReq;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UpStreamRspProcessor extends BaseHandler {
    /**
     * Returns the first id followed by each msgMore entry's msgId; an entry lacking msgId adds an
     * empty string. If an entry is not an object, the ids gathered so far are returned.
     */
    private List<String> getMsgIdList(String firstMsgId, JSONArray msgMore) {
        List<String> msgIdList = new ArrayList<>();
        msgIdList.add(firstMsgId);
        if (msgMore != null) {
            try {
                for (int i = 0; i < msgMore.length(); i++) {
                    msgIdList.add(msgMore.getJSONObject(i).optString("msgId"));
                }
            } catch (JSONException e) {
                PushLogger.forceWarnMessage("upstream rsp,get msgId list failed.");
            }
        }
        return msgIdList;
    }

    @Override
    public void handle(Context context, BaseMsg pushMsg) {
        CmdMsg cmd = (CmdMsg) pushMsg;
        PushLogger.info("receive up stream response.");
        JSONObject payload = cmd.getPayload();
        if (payload == null) {
            PushLogger.forceWarnMessage("upstream rsp,payload is null.");
            return;
        }
        // The null fallback makes an absent "pkg" key count as empty, which ends handling here.
        String pkgName = payload.optString("pkg", null);
        if (TextUtils.isEmpty(pkgName)) {
            PushLogger.forceWarnMessage("Package name is null from server response for up stream.");
            return;
        }
        String msgId = payload.optString("msgId");
        String userId = payload.optString("userId");
        String transactionId = payload.optString("transactionId");
        int error = UpStreamResponses.mapErrorCode(payload.optInt("ret"));
        // Any mapped error other than 0 is reported as "send_error".
        String resultEvent = error == 0 ? "sent_message" : "send_error";
        JSONArray msgAll = payload.optJSONArray("msgMore");
        if (msgAll == null) {
            UpStreamResponses.sendResultEvent(new UpStreamReq(msgId, pkgName, UserIdUtils.parseUserId(userId)), error, resultEvent, transactionId);
        } else {
            // The response's own entry is appended to the received msgMore array, so the batch
            // report and the later id list both see the extended array.
            JSONObject msgJson = UpStreamResponses.buildResponseJson(transactionId, msgId, error);
            if (msgJson != null) {
                msgAll.put(msgJson);
            }
            UpStreamResponses.sendBatchResponse(msgAll, pkgName, UserIdUtils.parseUserId(userId));
        }
        // The cache is checked only by the first msgId, but a hit removes every id collected from
        // msgMore as well.
        if (UpStreamCache.findByMsgId(msgId) != null) {
            if (PushLogger.isDebugEnabled()) {
                PushLogger.forceDebug("report upStream,is from cache, msgId = " + msgId + " , error = " + error);
            }
            UpStreamCache.deleteByMsgIds(getMsgIdList(msgId, msgAll));
        }
        int subCmd = pushMsg.getSubCmdId();
        // Sub-commands -14 and -13 are reported as event 112; any other value is reported as 113.
        subCmd = (subCmd == -14 || subCmd == -13) ? 112 : 113;
        StatisticsReporter.reportResult(pkgName, subCmd, error, 0L);
        PushLogger.forceInfoMessage("report upStream end , eventId = " + subCmd + " , error = " + error + " , pkgName = " + pkgName);
    }
}
