/*
 * Routes a location barrier request by its message type. Type 1 deletes invalid barriers; types 2
 * and 3 process barriers with true and false as the second argument; any other value is only
 * logged. An empty BaseResp follows whenever a responder is present, including for an unknown
 * type.
 */
package unnamed;

import com.huawei.android.pushagent.core.support.entity.BaseResp;
import com.huawei.android.pushagent.core.support.entity.LbsReq;

public class LbsRequestHandler extends BaseRequestHandler<LbsReq> {
    @Override
    protected void onRequest(LbsReq entity) {
        PushLogger.info(entity.toString());
        int msgType = entity.getMsgType();
        if (1 == msgType) {
            BarrierTriggerHandler.deleteInvalidBarriers(entity);
        } else if (2 == msgType) {
            BarrierTriggerHandler.processBarrier(entity, true);
        } else if (3 == msgType) {
            BarrierTriggerHandler.processBarrier(entity, false);
        } else {
            PushLogger.errorMessage("invalid msg type from hms.");
        }

        if (this.responder != null) {
            BaseResp resp = new BaseResp();
            this.responder.respond(resp);
        }
    }
}
