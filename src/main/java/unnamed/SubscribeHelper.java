package unnamed;

import android.text.TextUtils;

import com.huawei.android.pushagent.core.support.entity.SubscribeReq;

public class SubscribeHelper {

    /**
     * Maps the server result to a client code; 0 stays 0, and any value not listed, including 5, 6
     * and negatives, becomes 800000004.
     */
    static int toRetCode(int i) {
        switch(i) {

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

    static PushSubscribeReq buildRequest(String s, String s1, SubscribeReq subscribereq)
    {
        PushSubscribeReq pushsubscribereq = new PushSubscribeReq();
        // Fast apps are scoped by subject id instead of package name.
        if(subscribereq.isFastApp())
            pushsubscribereq.getTopicScope().setPkgName(subscribereq.getSubjectId());
        else
            pushsubscribereq.getTopicScope().setPkgName(subscribereq.getPackageName());
        pushsubscribereq.getTopicScope().setAppId(subscribereq.getAppId());
        pushsubscribereq.getTopicScope().setProjectId(subscribereq.getProjectId());
        pushsubscribereq.setTopic(subscribereq.getTopic());
        pushsubscribereq.setToken(s);
        pushsubscribereq.getTopicSign().setTokenSign(s1);
        return pushsubscribereq;
    }

    public static void subscribe(SubscribeReq subscribereq, Responder responder, String s)
    {
        AsyncSeqThread.post(new SubscribeTask(subscribereq, s, responder));
    }

    static void report(String s, String s1, String s2, int i, long l)
    {
        if(PushLogger.isDebugEnabled())
        {
            PushLogger.forceDebug((new StringBuilder()).append("report subscribe start.transactionId=").append(s).append(",packageName=").append(s1).append(",operation=").append(s2).toString());
        }
        StatisticsReporter.reportEvent(toOperationCode(s2), StatisticsReporter.buildEventInfo(s, s1, i, l));
    }

    static int toOperationCode(String s)
    {
        // "Sub" gives 110; anything else, including null, gives 111.
        return !TextUtils.equals(s, "Sub") ? 111 : 110;
    }
}
