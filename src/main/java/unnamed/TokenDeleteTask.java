/*
 * Runs on a background thread to ask the server to cancel the tokens gathered by a
 * TokenRecoveryProcessor. Every path ends by calling the processor's exitProcess, whether there is
 * no network, no response, or a successful response.
 */
package unnamed;

import android.content.Context;

import com.huawei.android.pushagent.database.dao.SenderInfo;

import java.util.List;
import java.util.Set;

class TokenDeleteTask implements Runnable {
    /**
     * Only one of tokenSet and senderList is used: buildTokenDeleteList takes tokenSet when it is
     * non-null and senderList otherwise.
     */
    final Set<String> tokenSet;
    final List<SenderInfo> senderList;
    final Context appContext;
    final TokenRecoveryProcessor processor;

    TokenDeleteTask(TokenRecoveryProcessor processor, Set<String> tokenSet, List<SenderInfo> senderList, Context context) {
        this.processor = processor;
        this.tokenSet = tokenSet;
        this.senderList = senderList;
        this.appContext = context;
    }

    @Override
    public void run() {
        int netType = NetworkStateMonitor.getInstance().getNetType();
        if (netType == -1) {
            PushLogger.forceInfoMessage("fail to delete token, no net.");
            processor.exitProcess();
            return;
        }

        List<CancelPushApp> list = processor.buildTokenDeleteList(tokenSet, senderList);
        TokenCancelReq tokenCancelReq = new TokenCancelReq(appContext, list);
        TokenCancelRequestSender tokenCancelSender = new TokenCancelRequestSender(tokenCancelReq);
        // A null response is the only failure checked. On success, the task query runs before the
        // process exits.
        CancelResponse tokenDelRsp = tokenCancelSender.execute();
        if (tokenDelRsp == null) {
            PushLogger.forceWarnMessage("tokenDelRsp is null, delete token fail");
            processor.exitProcess();
            return;
        }
        WiseTaskManager.queryAllTasks("39");
        PushLogger.forceInfoMessage("tokenDelRsp not null, delete token success");
        // exitProcess kills the process, so nothing after these calls runs.
        processor.exitProcess();
    }
}
