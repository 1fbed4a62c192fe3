package unnamed;

import android.text.TextUtils;

import com.huawei.android.pushagent.PushService;
import com.huawei.android.pushagent.datatype.http.server.TrsReq;
import com.huawei.android.pushagent.datatype.http.server.TrsRsp;

import java.util.concurrent.Future;

/**
 * Queries the configuration server (TRS) for the device's region: the push server, its public key,
 * timeouts and switches. The reply is stored through TrsStore, so PushConfig answers with it. A
 * reply's belong id is kept as the one the tokens are issued under; a reply with another belong id
 * than the kept one switches the region first (BackupTokenMigrator.onRegionSwitched).
 */
public class RegionQueryHelper {
    private static final RegionQueryHelper INSTANCE = new RegionQueryHelper();

    private RegionQueryHelper() {
    }

    public static RegionQueryHelper getInstance() {
        return INSTANCE;
    }

    /**
     * Starts a query off the calling thread. The reason goes to the server: 1 a hidisk token request,
     * 2 a belong id mismatch.
     */
    public Future<?> query(String pkgName, int reason) {
        PushLogger.forceInfoMessage("query trs for " + pkgName + ", reason " + reason);
        return AsyncTaskRunner.submit(() -> queryNow(reason));
    }

    /**
     * Starts a plain query only while no configuration is stored; null when none is started. The
     * future is done once the query ended, its answer stored or not.
     */
    public Future<?> queryTrsIfNeeded(String pkgName) {
        if (TrsStore.getInstance().hasData()) {
            PushLogger.forceInfoMessage("trs config exists, no query");
            return null;
        }
        return query(pkgName, 0);
    }

    /**
     * One query at a time. The TRS address comes from GRS for the configured country, which is ""
     * before the first reply.
     */
    private synchronized void queryNow(int reason) {
        String trsUrl = GrsClient.getInstance().getUrl(PushConfig.getInstance().getCountryCode(), "trsUrl");
        if (TextUtils.isEmpty(trsUrl)) {
            PushLogger.errorMessage("no trs url");
            return;
        }
        TrsReq trsReq = new TrsReq(PushService.getAppContext(), PushConfig.getInstance().getBelongId(), trsUrl,
            reason);
        TrsRsp trsRsp = new TrsRequest(trsReq).execute();
        if (trsRsp.getResult() != 0 || TextUtils.isEmpty(trsRsp.getConfig())) {
            PushLogger.errorMessage("query trs failed, result " + trsRsp.getResult());
            return;
        }
        TrsStore.getInstance().setData(trsRsp.getConfig());
        String belongId = PushConfig.getInstance().getBelongId();
        if (!TextUtils.isEmpty(belongId)) {
            if (BackupTokenMigrator.isBelongIdMismatch()) {
                // The switch empties the configuration and starts a token sync: the answer is stored
                // again under the sync's lock, so that the sync applies with it.
                synchronized (TokenSyncHelper.class) {
                    BackupTokenMigrator.onRegionSwitched(PushService.getAppContext());
                    TrsStore.getInstance().setData(trsRsp.getConfig());
                }
            }
            PushConfig.getInstance().setStoredBelongId(belongId);
        }
        AppContext.getInstance().setQueryTrsSuccessTime(System.currentTimeMillis());
        PushLogger.forceInfoMessage("query trs success: " + trsRsp.getConfig());
    }
}
