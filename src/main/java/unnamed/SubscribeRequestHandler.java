/*
 * Checks a topic subscription request and hands it to SubscribeHelper with the transaction id. A
 * missing package, operation or topic gives code 807135000 and a statistics report tagged with the
 * operation's code. When TRS is unavailable, a TRS query is started and the request is answered at
 * once with 800000003 instead of waiting for it.
 */
package unnamed;

import android.text.TextUtils;

import com.huawei.android.pushagent.core.support.entity.BaseResp;
import com.huawei.android.pushagent.core.support.entity.SubscribeReq;

public class SubscribeRequestHandler extends BaseRequestHandler<SubscribeReq> {
    @Override
    protected void onRequest(SubscribeReq entity) {
        PushLogger.info(entity.toString());
        if ((!TextUtils.isEmpty(entity.getPackageName())) && (!TextUtils
            .isEmpty(entity.getOperation())) &&
            (!TextUtils.isEmpty(entity.getTopic()))) {
            // Legacy clients are moved to the current user id before anything else is checked.
            if (this.isLegacyClient()) {
                entity.setUserId(UserIdUtils.getCurrentUserId());
            }

            if (!PushUtils.isTrsAvailable()) {
                PushLogger.info("SubscribeRequest: trs is invalid, so need to query TRS");
                RegionQueryHelper.getInstance().queryTrsIfNeeded("");
                BaseResp resp = new BaseResp();
                resp.setRetCode(800000003);
                this.responder.respond(resp);
            } else {
                SubscribeHelper.subscribe(entity, this.responder, this.requestInfo.getTransactionId());
            }

        } else {
            this.replyWithCode(807135000);
            StatisticsReporter.reportResult(entity.getPackageName(),
                SubscribeHelper.toOperationCode(entity.getOperation()), 807135000, 0);
        }
    }
}
