package unnamed;

import android.text.TextUtils;
import android.util.Pair;

import com.huawei.android.pushagent.core.support.entity.BaseResp;
import com.huawei.android.pushagent.core.support.entity.SubscribeReq;

class SubscribeTask implements Runnable {
    final SubscribeReq request;
    final String transactionId;
    final Responder responder;

    SubscribeTask(SubscribeReq subscribereq, String s, Responder responder)
    {
        request = subscribereq;
        transactionId = s;
        this.responder = responder;
    }

    @Override
    public void run()
    {
        // The measured time includes the token lookup as well as the HTTP call.
        long l = System.currentTimeMillis();
        BaseResp baseresp = new BaseResp();
        Pair pair = TokenManager.getTokenAndSign(request.getPackageName(), request.getUserId(), request.getSubjectId());
        String s = (String)pair.first;
        String s1 = (String)pair.second;
        // A missing token or sign fails before any HTTP call and is reported with a zero duration.
        if(TextUtils.isEmpty(s))
        {
            baseresp.setRetCode(800000000);
            StatisticsReporter.reportResult(request.getPackageName(), SubscribeHelper.toOperationCode(request.getOperation()), 800000000, 0L);
        } else
        if(TextUtils.isEmpty(s1))
        {
            baseresp.setRetCode(800000001);
            StatisticsReporter.reportResult(request.getPackageName(), SubscribeHelper.toOperationCode(request.getOperation()), 800000001, 0L);
        } else
        {
            long l1;
            PushSubscribeResp pushsubscriberesp;
            SubscribeHttpRequest subscribehttprequest = new SubscribeHttpRequest(SubscribeHelper.buildRequest(s, s1, request), request.getOperation());
            pushsubscriberesp = subscribehttprequest.execute();
            l1 = System.currentTimeMillis() - l;
            // A null response means the HTTP call itself failed and is answered with 800200004.
            if(pushsubscriberesp == null)
            {
                PushLogger.error("fail to subscribe topic, http level failed");
                baseresp.setRetCode(800200004);
                SubscribeHelper.report(transactionId, request.getPackageName(), request.getOperation(), 800200004, l1);
            } else
            {
                baseresp.setRetCode(SubscribeHelper.toRetCode(pushsubscriberesp.getRet()));
                // The report carries the raw server result, while the responder gets the mapped
                // code.
                SubscribeHelper.report(transactionId, request.getPackageName(), request.getOperation(), pushsubscriberesp.getRet(), l1);
            }
        }
        PushLogger.info((new StringBuilder()).append("Subscribe result:").append(baseresp).toString());
        // Every path reaches this line, so the responder is called exactly once per run.
        responder.respond(baseresp);
        GcScheduler.gcNow();
    }
}
