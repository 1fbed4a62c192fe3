/*
 * Stores an app's notification switch for a package and user in SwitchCacheManager, then replies
 * with an empty BaseResp.
 */
package unnamed;

import android.text.TextUtils;

import com.huawei.android.pushagent.core.support.entity.BaseResp;
import com.huawei.android.pushagent.core.support.entity.EnableNotifyReq;

public class EnableNotifyHandler extends BaseRequestHandler<EnableNotifyReq> {
    @Override
    protected void onRequest(EnableNotifyReq req) {
        PushLogger.info(req.toString());
        // An empty package name gets error code 807135000, and nothing is stored.
        if (TextUtils.isEmpty(req.getPackageName())) {
            replyWithCode(807135000);
            return;
        }

        // Hosts below the version threshold have the sent user id replaced by the current user's
        // id.
        if (isLegacyClient()) {
            req.setUserId(UserIdUtils.getCurrentUserId());
        }

        String pkgName = req.getPackageName();
        SwitchCacheManager.getInstance().saveAppSwitch(pkgName, req.getUserId(), req.isEnable());
        BaseResp baseResp = new BaseResp();
        responder.respond(baseResp);
    }
}
