/*
 * Processes the server's reply to an uploaded report. A missing result defaults to 1, so only 0
 * counts as success. The outcome goes to statistics before the token-apply counts are flushed.
 */
package unnamed;

import android.content.Context;

import org.json.JSONObject;

public class ReportResultHandler extends BaseHandler {
    @Override
    public void handle(Context ctx, BaseMsg msg) {
        JSONObject payload = ((CmdMsg) msg).getPayload();
        int retCode = payload.optInt("result", 1);
        if (PushLogger.isDebugEnabled()) {
            PushLogger.forceDebug("report result is:" + retCode);
        }
        boolean isSuccess = retCode == 0;
        StatisticsReporter.reportUploadResult(isSuccess);
        TokenApplyStats.flushTokenApplyTimes();
    }
}
