/*
 * Passes the intent carried by an operation result to the awareness result processor, then
 * acknowledges with an empty BaseResp when a responder is present.
 */
package unnamed;

import com.huawei.android.pushagent.core.support.entity.BaseResp;
import com.huawei.android.pushagent.core.support.entity.OperResult;

public class OperResultHandler extends BaseRequestHandler<OperResult> {
    @Override
    protected void onRequest(OperResult entity) {
        AwarenessResultProcessor.processAwarenessOperationResult(entity.getOperResultIntent());
        if (this.responder != null) {
            BaseResp resp = new BaseResp();
            this.responder.respond(resp);
        }
    }
}
