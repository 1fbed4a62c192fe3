/*
 * Reports the result of a start-service request back to the server. It builds a data response from
 * the intent's message id, cookie and device token. It puts the result under key "e" followed by
 * "##", sends the response over the push connection, logs it, and then clears the message.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;

import org.json.JSONException;
import org.json.JSONObject;

public class StartServiceResultProcessor extends PushActionProcessor {
    @Override
    public void process(Context ctx, Intent intent) {
        String msgId = intent.getStringExtra("message_id");
        byte[] cookie = intent.getByteArrayExtra("cookie");
        PushDataRspMessage shutDownRsp =
                new PushDataRspMessage(msgId, (byte) -63, (byte) 0, cookie,
                        intent.getStringExtra("device_token"));
        // A missing result extra is sent as -1, giving "-1##".
        int result = intent.getIntExtra("result", -1);
        JSONObject payload = new JSONObject();
        try {
            // If put fails, the empty payload is still attached and sent.
            payload.put("e", result + "##");
        } catch (JSONException e) {
            PushLogger.error("send start service result to server occur ex");
        }
        shutDownRsp.setPayload(payload);
        ConnectManager.getPushConnection().send(shutDownRsp);
        PushLogger.info(
                new StringBuilder("send start service result to server, msgId:")
                .append(msgId).append(", result:")
                .append(result).toString());
        // The message is cleared only after send and the log line have used it.
        shutDownRsp.clear();
    }
}
