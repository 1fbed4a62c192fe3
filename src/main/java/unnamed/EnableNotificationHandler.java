/*
 * Answers one of two notification queries chosen by the request's operation field. A true check
 * maps to result 0 and a false one to -1.
 */
package unnamed;

import com.huawei.android.pushagent.PushService;
import com.huawei.android.pushagent.core.support.entity.EnableNotificationReq;
import com.huawei.android.pushagent.core.support.entity.EnableNotificationResp;

public class EnableNotificationHandler extends BaseRequestHandler<EnableNotificationReq> {
    @Override
    protected void onRequest(EnableNotificationReq req) {
        PushLogger.info(req.toString());
        int ops = req.getOperation();
        EnableNotificationResp resp;
        // Operation 0 checks whether the package has a notification channel, and it also returns
        // the configured control time.
        if (ops == 0) {
            boolean result = NotificationChannelUtils.hasChannel(PushService.getAppContext(), req.getPackageName(), 0);
            PushLogger.forceInfoMessage("EnableNotificationRequest result:" + result);
            int ctrlTime = PushConfig.getInstance().getCtrlTime();
            resp = new EnableNotificationResp();
            resp.setCtrlTime(ctrlTime);
            resp.setResult(result ? 0 : -1);
            responder.respond(resp);
        } else if (ops == 1) {
            boolean result = NotificationChannelUtils.isSystemSwitchOn(req.getPackageName(), req.getUserId());
            PushLogger.forceInfoMessage("EnableNotificationRequest app switch:" + result);
            resp = new EnableNotificationResp();
            resp.setResult(result ? 0 : -1);
            responder.respond(resp);
        }
    }
}
