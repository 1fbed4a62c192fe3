/*
 * Hands a profile request to ProfileManager and returns the code it produces as the response's
 * return code, responding even when that code reports an error.
 */
package unnamed;

import com.huawei.android.pushagent.core.support.entity.BaseResp;
import com.huawei.android.pushagent.core.support.entity.ProfileReq;

public class ProfileRequestHandler extends BaseRequestHandler<ProfileReq> {
    @Override
    protected void onRequest(ProfileReq entity) {
        PushLogger.info(entity.toString());
        int errCode = ProfileManager.handleProfileRequest(entity);
        BaseResp resp = new BaseResp();
        resp.setRetCode(errCode);
        this.responder.respond(resp);
    }
}
