package unnamed;

import android.content.Context;

/**
 * Handles one decoded server message. PushCommandRegistry keeps one handler per command and
 * sub-command; CmdReceivedProcessor calls it with the message taken from the MSG_RECEIVED intent.
 */
public abstract class BaseHandler {
    public abstract void handle(Context ctx, BaseMsg msg);
}
