/*
 * Serves token requests. onRequest checks the package name and AAID, normalises the user and
 * subject ids, builds the per-user key and runs a connection check. It then answers from an
 * existing registration, read from the database or from shared preferences. Only when none is
 * found does it clear any old token and ask the push server for a new one. Cached messages for the
 * package are sent for every request that passes the first check.
 */
package unnamed;

import android.content.Context;
import android.text.TextUtils;

import com.huawei.android.pushagent.PushService;
import com.huawei.android.pushagent.core.support.entity.TokenReq;
import com.huawei.android.pushagent.core.support.entity.TokenResp;
import com.huawei.android.pushagent.database.dao.SenderInfo;

public class GetTokenHandler extends BaseRequestHandler<TokenReq> {
    private void requestToken(Context ac, TokenReq entity, String key) {
        PushLogger.forceInfoMessage("begin to get token from pushSrv");
        // Without completed setup or agreement the request ends with code 800000003 and a
        // statistics report, and no token is requested.
        if (!PushUtils.isOobeCompleteOrAgreed(ac, entity.getPackageName())) {
            this.replyWithCode(800000003);
            StatisticsReporter.reportResult(entity.getPackageName(), 66, 800000003, 0);
        } else {
            if ((PackageHelper.isHiDiskPackage(entity.getPackageName())) && (!PushUtils.isTrsAvailable())) {
                PushLogger.info("hidisk register token, query TRS immediately");
                RegionQueryHelper.getInstance().query(entity.getPackageName(), 1);
            }
            // This runs before saveToken writes to TokenCacheStore under the same key and subject
            // id, so its empty-cache check sees the state from before this request.
            this.markNewTokenEvent(key, entity.getSubjectId());
            TokenCacheStore.getInstance().saveToken(key, entity.getSubjectId(), TokenUtils
                .buildKey(entity.getAaid(), this.requestInfo.getTransactionId(),
                    entity.getProjectId(), entity.getAppId(), TokenUtils.boolToInt(entity.isFastApp())));
            // The reply for a new token is left to TokenSyncHelper, which receives the responder.
            TokenSyncHelper.sync(ac, key, entity.getSubjectId(),
                this.responder);
        }
    }

    private void sendTokenResponse(String packageName, String token, String subjectId) {
        TokenApplyStats.countTokenApply(packageName);
        TokenResp resp = new TokenResp();
        resp.setToken(token);
        resp.setBelongId(PushConfig.getInstance().getBelongId());
        resp.setSubjectId(subjectId);
        this.responder.respond(resp);
    }

    /**
     * The store consulted depends on whether the database is supported; either branch sends the
     * token response itself when it returns true.
     */
    private boolean tryExistingRegistration(TokenReq entity, String key) {
        return AppContext.getInstance().isDatabaseSupported() ?
            this.registeredFromDb(entity, key) : this.registeredFromSp(entity, key);
    }

    private void markNewTokenEvent(String key, String subjectId) {
        // Force-skip is set only when the connection is down and no token is cached for this key
        // and subject id.
        if ((!ConnectManager.getPushConnection().isConnected()) && TextUtils.isEmpty(TokenCacheStore
            .getInstance().getCachedToken(key, subjectId))) {
            ConnectManager.getPushConnection().setForceSkip(true);
            PushLogger.forceInfoMessage(
                "It is a new get token event, set force connect skip control.");
        }
    }

    private boolean registeredFromSp(TokenReq entity, String key) {
        if (TokenManager.checkToken(key, entity.getSubjectId(), entity.getAaid(),
            entity.getProjectId(), entity.getAppId(), entity.isFastApp())) {
            PushLogger.forceInfoMessage("this package have already registered from sp.");
            this.sendTokenResponse(entity.getPackageName(), TokenSpStore
                .getInstance().getToken(key, entity.getSubjectId()), entity.getSubjectId());
            return true;
        }
        return false;
    }

    private boolean registeredFromDb(TokenReq entity, String key) {
        SenderInfo senderInfo = TokenManager
            .getOrCreateSenderInfo(key, entity.getSubjectId(), entity.getAaid(),
                entity.getProjectId(), entity.getAppId(), entity.isFastApp());
        // The reply carries the subject id stored in the sender info, not the one from the
        // request.
        if (senderInfo != null) {
            PushLogger.forceInfoMessage("this package have already registered from db");
            this.sendTokenResponse(entity.getPackageName(), senderInfo.getToken(),
                senderInfo.getSubjectId());
            return true;
        }
        return false;
    }

    @Override
    protected void onRequest(TokenReq entity) {
        String pkgName = entity.getPackageName();
        if ((TextUtils.isEmpty(pkgName)) || (TextUtils.isEmpty(entity.getAaid()))) {
            this.replyWithCode(807135000);
            StatisticsReporter.reportResult(entity.getPackageName(), 66, 807135000, 0);
        } else {
            // Legacy clients get the current user id in place of the one they sent.
            if (this.isLegacyClient()) {
                entity.setUserId(UserIdUtils.getCurrentUserId());
            }

            // Only multi-sender requests keep a subject id. All others carry null, which also
            // makes them eligible for the task query below.
            if (!entity.isMultiSender()) {
                entity.setSubjectId(null);
            }

            PushLogger.info(entity.toString() + ",transactionId:" + this.requestInfo
                .getTransactionId());
            // The key combines package and user id, so the same package under two users is looked
            // up under separate keys.
            String key = PushUtils.appendUserId(pkgName, entity.getUserId());
            Context ac = PushService.getAppContext();
            ConnectManager.getInstance().checkConnection(ac, pkgName, false);
            if (!this.tryExistingRegistration(entity, key)) {
                TokenManager.clearTokenIfPresent(ac, key, entity.getSubjectId());
                this.requestToken(ac, entity, key);
                // The package is queued for a task query only for requests without a subject id.
                if (TextUtils.isEmpty(entity.getSubjectId())) {
                    WiseTaskManager.addQueryPackage(key);
                }
            }

            CachedMessageManager.sendCachedMessages(ac, pkgName, entity.getUserId());
        }
    }
}
