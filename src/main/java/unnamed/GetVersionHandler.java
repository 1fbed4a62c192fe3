/*
 * Answers a version query with the fixed push core version code, the same constant
 * GetPushInfoHandler reports for status queries.
 */
package unnamed;

import com.huawei.android.pushagent.core.support.entity.GetVersionReq;
import com.huawei.android.pushagent.core.support.entity.GetVersionResp;

public class GetVersionHandler extends RequestHandler<GetVersionReq> {
    @Override
    protected void onRequest(GetVersionReq entity) {
        GetVersionResp resp = new GetVersionResp();
        resp.setPushCoreVersionCode(110123300);
        this.responder.respond(resp);
    }
}
