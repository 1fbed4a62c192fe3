/*
 * Handles the server's answer to a notification switch report. It logs the payload, cancels the
 * pending response-timeout alarm, and tells the switch cache whether the report succeeded.
 */
package unnamed;

import android.content.Context;

import org.json.JSONObject;

public class NotifySwitchResultHandler extends BaseHandler {

    private void onSwitchResponse(Context context, JSONObject payload) {
        PushLogger.forceInfoMessage("notification switch status changed response, data is " + payload.toString());
        // A missing result defaults to 1, so only an explicit 0 counts as success.
        int ret = payload.optInt("result", 1);
        AlarmScheduler.cancelAlarm(context, "com.huawei.push.intent.NC_SWITCH_RSP_TIMEOUT");
        SwitchCacheManager.getInstance().onReportResult(ret == 0);
    }

    @Override
    public void handle(Context context, BaseMsg msg) {
        onSwitchResponse(context, ((CmdMsg) msg).getPayload());
    }
}
