/*
 * Runnable queued by processBarrier that calls handleBarrierTrigger with the stored request and
 * flag on the thread that runs it.
 */
package unnamed;

import com.huawei.android.pushagent.core.support.entity.LbsReq;

class BarrierTriggerTask implements Runnable {
    final LbsReq request;
    /**
     * Passed through as handleBarrierTrigger's needCheckOpPer argument.
     */
    final boolean fromLocation;

    BarrierTriggerTask(LbsReq request, boolean fromLocation) {
        this.request = request;
        this.fromLocation = fromLocation;
    }

    @Override
    public void run() {
        BarrierTriggerHandler.handleBarrierTrigger(this.request, this.fromLocation);
    }
}
