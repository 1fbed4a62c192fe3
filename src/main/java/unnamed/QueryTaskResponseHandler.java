/*
 * Handles the server's reply to a task query: a null payload or a non-zero "ret" is only logged. A
 * "ret" of 0, which optInt also returns when the key is missing, stores today's day of month in
 * AwarenessPrefs.
 */
package unnamed;

import android.content.Context;

import java.util.Calendar;

import org.json.JSONObject;

public class QueryTaskResponseHandler extends BaseHandler {

    @Override
    public void handle(Context ctx, BaseMsg msg) {
        JSONObject payload = ((CmdMsg) msg).getPayload();

        if (payload == null) {
            PushLogger.forceWarnMessage("query task response payload is null.");
        } else {
            PushLogger.info("query task response process.");
            int retCode = payload.optInt("ret");
            if (retCode != 0) {
                PushLogger.errorMessage("query task response is error code :" + retCode);
            } else {
                // Only the day of month is kept, so the same day number in different months looks
                // identical.
                int today = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
                AwarenessPrefs.getInstance().setQueryDay(today);
            }
        }
    }
}
