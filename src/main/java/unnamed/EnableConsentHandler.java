/*
 * Logs a consent request, replies with an empty BaseResp at once, and only then passes the request
 * to ConsentManager.update.
 */
package unnamed;

import com.huawei.android.pushagent.core.support.entity.BaseResp;
import com.huawei.android.pushagent.core.support.entity.EnableConsentReq;

public class EnableConsentHandler extends BaseRequestHandler<EnableConsentReq> {

    @Override
    protected void onRequest(EnableConsentReq req) {
        PushLogger.info(req.toString());
        BaseResp resp = new BaseResp();
        responder.respond(resp);
        ConsentManager.update(req);
    }
}
