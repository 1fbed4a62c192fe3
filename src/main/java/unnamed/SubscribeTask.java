/*
 * Runs one topic subscription request off the caller's thread and answers through the responder on
 * each path. It first fetches the token and its signature for the package, user and subject. If
 * either is missing, it ends early with 800000000 or 800000001, reported through reportResult with
 * zero cost. Otherwise it sends the request built by SubscribeHelper, maps the server ret to a
 * result code and reports the elapsed time. It then responds and asks GcScheduler to collect.
 */
package unnamed;

import android.text.TextUtils;
import android.util.Pair;

import com.huawei.android.pushagent.core.support.entity.BaseResp;
import com.huawei.android.pushagent.core.support.entity.SubscribeReq;

class SubscribeTask implements Runnable {
    final SubscribeReq request;
    final String transactionId;
    final Responder responder;

    SubscribeTask(SubscribeReq req, String transactionId, Responder responder)
    {
        request = req;
        this.transactionId = transactionId;
        this.responder = responder;
    }

    @Override
    public void run()
    {
        // The start time is taken before the token lookup, so costTime covers that lookup as well
        // as the HTTP call.
        long startTime = System.currentTimeMillis();
        BaseResp resp = new BaseResp();
        Pair<String, String> pair = TokenManager.getTokenAndSign(request.getPackageName(), request.getUserId(), request.getSubjectId());
        String token = pair.first;
        String tokenSign = pair.second;
        if(TextUtils.isEmpty(token))
        {
            resp.setRetCode(800000000);
            StatisticsReporter.reportResult(request.getPackageName(), SubscribeHelper.toOperationCode(request.getOperation()), 800000000, 0L);
        } else
        if(TextUtils.isEmpty(tokenSign))
        {
            resp.setRetCode(800000001);
            StatisticsReporter.reportResult(request.getPackageName(), SubscribeHelper.toOperationCode(request.getOperation()), 800000001, 0L);
        } else
        {
            long costTime;
            PushSubscribeResp subscribeResp;
            SubscribeHttpRequest httpRequest = new SubscribeHttpRequest(SubscribeHelper.buildRequest(token, tokenSign, request), request.getOperation());
            subscribeResp = httpRequest.execute();
            costTime = System.currentTimeMillis() - startTime;
            // A null response counts as an HTTP-level failure with 800200004.
            if(subscribeResp == null)
            {
                PushLogger.error("fail to subscribe topic, http level failed");
                resp.setRetCode(800200004);
                SubscribeHelper.report(transactionId, request.getPackageName(), request.getOperation(), 800200004, costTime);
            } else
            {
                // The responder gets the mapped code, but the report carries the raw server ret.
                // For example, a server ret of 2 reaches the caller as 800200001 and is reported
                // as 2.
                resp.setRetCode(SubscribeHelper.toRetCode(subscribeResp.getRet()));
                SubscribeHelper.report(transactionId, request.getPackageName(), request.getOperation(), subscribeResp.getRet(), costTime);
            }
        }
        PushLogger.info((new StringBuilder()).append("Subscribe result:").append(resp).toString());
        responder.respond(resp);
        GcScheduler.gcNow();
    }
}
