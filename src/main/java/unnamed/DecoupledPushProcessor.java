/*
 * Parses a command message's JSON payload as a TokenResponse and passes it to PushDispatcher; a
 * failed parse is only logged.
 */
package unnamed;

import android.content.Context;

public class DecoupledPushProcessor extends BaseHandler {
    @Override
    public void handle(Context context, BaseMsg pushMsg) {
        TokenResponse decoupledPushMessage = JsonUtils.fromJson(((CmdMsg) pushMsg).getPayload().toString(), TokenResponse.class);
        if (decoupledPushMessage == null) {
            PushLogger.errorMessage("parse decoupledPushMessage failed.");
        } else {
            // The null arguments and zero are passed as given; only the parsed response carries
            // data here.
            PushDispatcher.dispatch(context, null, null, decoupledPushMessage, 0L);
        }
    }
}
