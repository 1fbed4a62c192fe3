/*
 * Routes a push message to its handler by numeric msgType and returns that handler's PushResult.
 * Types 0, 3 and 99 share the generic dispatcher, and 2 and 98 share self-show handling. Types 1,
 * 4 and 5 each have their own handler, and any other value gets a new result with code 20.
 */
package unnamed;

import android.content.Context;

public abstract class MsgTypeDispatcher {
    public static PushResult dispatchByMsgType(Context context, int msgType, PushMessage pushMessage) {
        if (msgType == 0) {
            return MessageDispatcher.dispatchMessage(context, pushMessage);
        }
        if (msgType == 1) {
            return NcMsgHandler.handleNcMessage(context, pushMessage);
        }
        if (msgType == 2) {
            return SelfShowHandler.handleSelfShow(context, pushMessage);
        }
        if (msgType == 3) {
            return MessageDispatcher.dispatchMessage(context, pushMessage);
        }
        if (msgType == 4) {
            return FormMessageHandler.processFormMessage(context, pushMessage);
        }
        if (msgType == 5) {
            return LiveNotifyHandler.handleLive(context, pushMessage);
        }
        if (msgType == 98) {
            return SelfShowHandler.handleSelfShow(context, pushMessage);
        }
        if (msgType == 99) {
            return MessageDispatcher.dispatchMessage(context, pushMessage);
        }
        PushLogger.error("invalid msgType: " + msgType);
        PushResult state = new PushResult();
        state.setResultCode((byte) 20);
        return state;
    }
}
