/*
 * Handles the device registration reply. checkRegisterResult treats result 0 as success; any other
 * value is logged, counted, and makes the connection reset. handle runs the post-registration
 * steps: it folds the pending count into the saved count, clears registration state, starts
 * heartbeats, syncs tokens, refreshes the service and queues a task query.
 */
package unnamed;

import android.content.Context;

public class RegisterResultHandler extends BaseHandler {
    public static boolean checkRegisterResult(BaseMsg msg) {
        ResultMsg resultMsg = (ResultMsg) msg;
        boolean pass = resultMsg.getResult() == 0;
        if (!pass) {
            PushLogger.error("device register failed: " + resultMsg.getResult());
            StatisticsReporter.reportEvent(56);
            NetRecord.add(56, (byte) 4);
            ConnectManager.getInstance().resetWithCode(268);
        } else {
            PushLogger.info("device register success");
        }
        return pass;
    }

    @Override
    public void handle(Context ctx, BaseMsg msg) {
        StatisticsReporter.reportEvent(74);
        AppContext appContext = AppContext.getInstance();
        // The pending count is added to the saved count before pending is zeroed. Reversing these
        // two steps would lose the pending count.
        int pendingCount = appContext.getPendingCount();
        int savedCount = appContext.getSavedCount();
        appContext.setSavedCount(savedCount + pendingCount);
        appContext.setPendingCount(0);
        NetRecord.reset();

        AppContext.getInstance().clearRegisterState();
        HeartbeatManager.getInstance().startHeartbeat();
        TokenSyncHelper.sync(ctx, null, null, null);
        ServiceHelper.refresh(ctx);

        // The query runs later on AsyncSeqThread, not on the calling thread.
        AsyncSeqThread.post(new ReportTask());
        FormMessageHandler.reportFormReceipts();
    }

    static class ReportTask implements Runnable {
        private ReportTask() {}

        @Override
        public void run() {
            WiseTaskManager.sendQueryRequest();
        }
    }
}
