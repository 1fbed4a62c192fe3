/*
 * Logs the channel update result from the command payload, which defaults to 1 when absent.
 */
package unnamed;

import android.content.Context;

public class UpdateChannelProcessor extends BaseHandler {
    @Override
    public void handle(Context context, BaseMsg pushMsg) {
        PushLogger.info("update channel result: " + ((CmdMsg) pushMsg).getPayload().optInt("result", 1));
    }
}
