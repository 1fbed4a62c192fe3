/*
 * Helpers for topic subscription: they build the HTTP request from a client SubscribeReq, queue
 * the work as a SubscribeTask on AsyncSeqThread, map the server's ret value to a client result
 * code and report statistics.
 */
package unnamed;

import android.text.TextUtils;

import com.huawei.android.pushagent.core.support.entity.SubscribeReq;

public class SubscribeHelper {

    /**
     * Maps server ret values 0 to 4 and 7 to result codes; any other value, such as 5, 6 or a
     * negative number, becomes 800000004.
     */
    static int toRetCode(int serverRet) {
        switch(serverRet) {

            case 0:
                return 0;

            case 1:
                return 807135000;

            case 2:
                return 800200001;

            case 3:
                return 800200002;

            case 4:
                return 800200003;

            case 7:
                return 800200005;

        }
        return 800000004;
    }

    static PushSubscribeReq buildRequest(String token, String tokenSign, SubscribeReq req)
    {
        PushSubscribeReq request = new PushSubscribeReq();
        // For fast apps the subject id takes the place of the caller's package name in the topic
        // scope.
        if(req.isFastApp())
            request.getTopicScope().setPkgName(req.getSubjectId());
        else
            request.getTopicScope().setPkgName(req.getPackageName());
        request.getTopicScope().setAppId(req.getAppId());
        request.getTopicScope().setProjectId(req.getProjectId());
        request.setTopic(req.getTopic());
        request.setToken(token);
        request.getTopicSign().setTokenSign(tokenSign);
        return request;
    }

    public static void subscribe(SubscribeReq req, Responder responder, String transactionId)
    {
        AsyncSeqThread.post(new SubscribeTask(req, transactionId, responder));
    }

    static void report(String transactionId, String packageName, String operation, int result, long costTime)
    {
        // The debug line is built only when debug logging is on.
        if(PushLogger.isDebugEnabled())
        {
            PushLogger.forceDebug((new StringBuilder()).append("report subscribe start.transactionId=").append(transactionId).append(",packageName=").append(packageName).append(",operation=").append(operation).toString());
        }
        StatisticsReporter.reportEvent(toOperationCode(operation), StatisticsReporter.buildEventInfo(transactionId, packageName, result, costTime));
    }

    static int toOperationCode(String operation)
    {
        // Only the exact string "Sub" maps to 110; any other operation, including null, maps to
        // 111.
        return !TextUtils.equals(operation, "Sub") ? 111 : 110;
    }
}
