/*
 * Answers diagnostic queries about the push service, choosing one of four queries by the request's
 * query type. Type 0 fills the response with connection, region, server and network state; type 1
 * with the newest stored push events; type 2 with the result of a live TRS request; type 3 with
 * one package's masked tokens. Each helper only writes into the shared PushInfoResp, which
 * onRequest then sends through the responder. An unknown type still sends an empty response, while
 * a null request sends nothing.
 */
package unnamed;

import android.content.Context;
import android.text.TextUtils;

import com.huawei.android.pushagent.PushService;
import com.huawei.android.pushagent.core.support.entity.PushInfoReq;
import com.huawei.android.pushagent.core.support.entity.PushInfoResp;
import com.huawei.android.pushagent.database.dao.PushEvents;
import com.huawei.android.pushagent.datatype.http.server.TrsReq;

import java.util.Iterator;
import java.util.List;

public class GetPushInfoHandler extends BaseRequestHandler<PushInfoReq> {
    /**
     * Result codes set here are 2 when the installed-package check returns 0, 1 when no non-empty
     * token exists, and 0 with the joined tokens otherwise.
     */
    private void queryTokenStatus(Context context, PushInfoReq req, PushInfoResp resp) {
        if (PushUtils.checkPackageInstalled(context, req.getAppPkgName(), UserIdUtils.getCurrentUserId()) == 0) {
            resp.setQueryTokenResult(2);
        } else {
            List<String> tokensList = TokenManager.getTokensByPackage(req.getAppPkgName());
            StringBuilder temp = new StringBuilder(256);
            Iterator<String> iterator = tokensList.iterator();
            while (iterator.hasNext()) {
                String token = iterator.next();
                if (TextUtils.isEmpty(token)) {
                    continue;
                }
                // Each kept token is preceded by a newline, so the joined string starts with '\n'
                // and is empty only if every token was skipped.
                temp.append('\n');
                // a full-length token only shows its second half
                if (token.length() == 32) {
                    // Example: a 32-character token becomes 16 asterisks followed by its last 16
                    // characters; tokens of any other length are appended unmasked.
                    int i = 0;
                    while (i < 16) {
                        temp.append('*');
                        i++;
                    }
                    token = token.substring(16);
                }
                temp.append(token);
            }
            if (TextUtils.isEmpty(temp.toString())) {
                resp.setQueryTokenResult(1);
            } else {
                resp.setQueryTokenResult(0);
                resp.setTokens(temp.toString());
            }
        }
    }

    private void queryPushStatus(Context context, PushInfoResp resp) {
        resp.setPushCoreVersionCode(110123300);
        resp.setCurrentBelongId(PushConfig.getInstance().getBelongId());
        resp.setLastBelongId(AppContext.getInstance().getLastBelongId());
        resp.setSwitchRegionSuccessTime(AppContext.getInstance().getSwitchRegionSuccessTime());
        boolean isNormal = ConnectManager.getPushConnection().isConnectionNormal();
        resp.setConnectionNormal(isNormal);
        int netType = NetworkStateMonitor.getInstance().getNetType();
        String netKey = NatHelper.getInstance().getNetworkNatKey(context, netType);
        resp.setNetworkNatInfo(NatHelper.getInstance().getNetworkNatInfo(netKey));
        resp.setNetworkType(netType);
        // The interval and task flag stay 0 and false while the connection is normal. Otherwise an
        // existing reconnect task reports the time left until reconnect, and without one the
        // service's default delay is reported.
        long interval = 0;
        boolean exists = false;
        if (!isNormal) {
            exists = ConnectManager.getPushConnection().hasReconnectTask();
            if (exists) {
                interval = this.getReconnectDelay();
            } else {
                interval = ServiceManager.getInstance().getDefaultReconnectDelay();
            }
        }
        resp.setNextReconnectInterval(interval);
        resp.setExistReconnectTask(exists);
        PushMessageInfo pushMessageInfo = ConnectManager.getPushConnection().getConnectInfo();
        // When the connect info has no app id yet, it is first filled from the configured server
        // list, IP and port before being read below.
        if (TextUtils.isEmpty(pushMessageInfo.getAppId())) {
            PushUtils.parseServerIps(PushConfig.getInstance().getServerIps(), pushMessageInfo,
                PushConfig.getInstance().getServerIp(), PushConfig.getInstance().getServerPort());
        }
        // Which pair of connect-info fields is reported as server address and port depends on
        // whether the public server is in use.
        boolean usePublicServer = AppContext.getInstance().isUsePublicServer();
        resp.setPublicServerIp(usePublicServer ? pushMessageInfo.getAppId() : pushMessageInfo.getTitle());
        resp.setServerPort(usePublicServer ? pushMessageInfo.getVersion() : pushMessageInfo.getExtraFlags());
        resp.setIsTrsQuerySuppressed(AppContext.getInstance().isTrsQuerySuppressed());
        resp.setLastQueryTrsSuccessTime(AppContext.getInstance().getLastQueryTrsSuccessTime());
        resp.setFirstQueryTrsSuccessTime(AppContext.getInstance().getFirstQueryTrsSuccessTime());
        resp.setCountryCode(PushConfig.getInstance().getCountryCode());
        resp.setNetworkPolicy(NetworkStateMonitor.getInstance().getNetworkPolicy());
    }

    private void queryPushEvents(PushInfoResp resp) {
        int eventNum = PushConfig.getInstance().getMaxPushEventCount();
        long totalNum = DbUtils.countRecords(PushEvents.class.getSimpleName(), null, null);
        // The page size is the smaller of the configured maximum and the stored row count, newest
        // timestamps first; for example a maximum of 50 with 12 rows reads 12.
        List<PushEvents> events = DbUtils.queryPage(PushEvents.class, "timeStamp", " DESC",
            (int) (totalNum >= eventNum ? eventNum : totalNum));
        if (events != null && events.size() > 0) {
            for (PushEvents p : events) {
                String eventInfo = p.getTimeStamp() + "#" + p.getEvent();
                resp.getPushEvents().add(eventInfo);
            }
        }
    }

    /**
     * Counts down from the last connect time: 300000 ms minus the time elapsed since then, floored
     * at 0. Example: a connect 120000 ms ago gives 180000, and one 400000 ms ago gives 0. A stored
     * connect time of 0 also gives 0.
     */
    private long getReconnectDelay() {
        long lastConnectTime = AppContext.getInstance().getConnectTime();
        if (0 == lastConnectTime) {
            return 0;
        }
        long diff = 300000L - (System.currentTimeMillis() - lastConnectTime);
        return diff < 0 ? 0 : diff;
    }

    /**
     * Both the TRS result code and the exception info NetworkCheckLog holds after the request are
     * copied into the response.
     */
    private void checkPushNetwork(Context context, PushInfoResp resp) {
        NetworkCheckLog.record("");
        int result = this.queryTrsResult(context);
        if (PushLogger.isDebugEnabled()) {
            PushLogger.forceDebug("query trs result = " + result);
        }
        resp.setCheckPushNetWorkResult(result);
        resp.setCheckPushNetWorkExceptionInfo(NetworkCheckLog.getExceptionInfo());
    }

    private int queryTrsResult(Context context) {
        // Builds a TRS request for the current belong id and TRS URL, then runs it and waits for
        // its result code.
        TrsReq trsReq = new TrsReq(context, PushConfig.getInstance().getBelongId(),
            PushConfig.getInstance().getTrsUrl(), 0);
        return new TrsRequest(trsReq).execute().getResult();
    }

    @Override
    protected void onRequest(PushInfoReq req) {
        // A null request is only logged, and no response is sent for it.
        if (req == null) {
            PushLogger.errorMessage("GetPushInfoRequest entity is null");
        } else {
            PushLogger.forceInfoMessage(req.toString());
            Context ac = PushService.getAppContext();
            PushInfoResp resp = new PushInfoResp();
            switch (req.getQueryType()) {
                case 0: {
                    PushLogger.forceInfoMessage("query push status");
                    this.queryPushStatus(ac, resp);
                    break;
                }
                case 1: {
                    PushLogger.forceInfoMessage("query push events");
                    this.queryPushEvents(resp);
                    break;
                }
                case 2: {
                    PushLogger.forceInfoMessage("check push network status");
                    this.checkPushNetwork(ac, resp);
                    break;
                }
                case 3: {
                    PushLogger.forceInfoMessage("check push token");
                    this.queryTokenStatus(ac, req, resp);
                    break;
                }
                default: {
                    PushLogger.errorMessage("unknown query type");
                    break;
                }
            }
            // The events are cleared only after respond returns, so the event list is still part
            // of the sent response.
            this.responder.respond(resp);
            if (req.getQueryType() == 1) {
                resp.getPushEvents().clear();
            }

        }
    }
}
