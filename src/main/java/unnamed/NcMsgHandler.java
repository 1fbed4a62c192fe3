/*
 * Handles notification-center messages. After unlock, permission, token, display and click-action
 * checks, it records a revoke id for notifyType 0 messages. It then sends the message through
 * PassbyManager when passby mode 1 is enabled for the package, or as self-show otherwise. A
 * failing check leaves its code in the returned PushResult.
 */
package unnamed;

import android.content.Context;
import android.text.TextUtils;

public class NcMsgHandler extends BaseMessageHandler {
    public static PushResult handleNcMessage(Context context, PushMessage pushMessage) {
        PushResult state = new PushResult();
        state.setResultCode((byte) 0);
        if (!PushUtils.isUserUnlocked()) {
            state.setResultCode((byte) -102);
            return state;
        } else if (!checkMessagePermission(context, pushMessage, state)) {
            return state;
        } else {
            // Token checking is skipped only when the message has no subject id and the config
            // exempts the package; otherwise checkTokenCheck must pass.
            boolean isDefaultDisable = TextUtils.isEmpty(pushMessage.getSubjectId()) && PushConfig.getInstance().isTokenCheckSkipped(pushMessage.getPkgName());
            if (isDefaultDisable || checkTokenCheck(pushMessage, false, state)) {
                if (!checkDisplayConditions(context, pushMessage, state)) {
                    return state;
                }
                if (!ClickActionValidator.validateClickAction(context, pushMessage, state)) {
                    return state;
                }
                // The revoke id is stored before sending, so both send paths return a result that
                // carries it.
                if (pushMessage.getNotifyType() == 0) {
                    state.setRevokeNotifyId(pushMessage.generateNotifyId());
                }
                sendNcMessage(context, pushMessage, state);
                return state;
            }
            return state;
        }
    }

    private static void sendNcMessage(Context context, PushMessage pushMessage, PushResult state) {
        if (PassbyManager.getInstance().isPassbyEnabled(pushMessage.getPkgName(), 1)) {
            PassbyManager.getInstance().passby(pushMessage, state);
        } else {
            sendSelfShow(context, pushMessage);
        }
    }
}
