/*
 * Passes the trigger intent of an awareness request to AwarenessTaskTriggerHandler, then answers
 * with an empty BaseResp if a responder is attached.
 */
package unnamed;

import android.content.Intent;

import com.huawei.android.pushagent.core.support.entity.AwarenessTrigger;
import com.huawei.android.pushagent.core.support.entity.BaseResp;

public class AwarenessTriggerHandler extends BaseRequestHandler<AwarenessTrigger> {

    @Override
    protected void onRequest(AwarenessTrigger req) {
        Intent triggerIntent = req.getTriggerIntent();
        AwarenessTaskTriggerHandler.handleTaskTrigger(triggerIntent);
        // Unlike the other handlers, this one skips the reply when no responder is attached.
        if (this.responder != null) {
            BaseResp resp = new BaseResp();
            this.responder.respond(resp);
        }
    }
}
