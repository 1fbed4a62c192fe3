/*
 * Adds two helpers for concrete request handlers: one replies with a bare return code, the other
 * detects hosts whose version code is below 50000300.
 */
package unnamed;

import com.huawei.android.pushagent.core.support.entity.BaseResp;

abstract class BaseRequestHandler<REQUEST extends Request> extends RequestHandler<REQUEST> {


    void replyWithCode(int code) {
        BaseResp resp = new BaseResp();
        resp.setRetCode(code);
        // The responder must already be set, as RequestBinder does before handle; otherwise this
        // throws NullPointerException.
        responder.respond(resp);
    }

    protected boolean isLegacyClient() {
        return PackageHelper.getHostVersionCode() < 50000300L;
    }

}
