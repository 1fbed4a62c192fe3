/*
 * Handles a token deletion request. It checks the package name, adjusts the user and subject ids,
 * and deletes the token from the database or from shared preferences. It then removes backup
 * tokens, updates task state and deletes cached messages. Each store path replies by itself on
 * failure and returns false, so onRequest stops without a second reply; on success, onRequest
 * sends the reply.
 */
package unnamed;

import android.text.TextUtils;

import com.huawei.android.pushagent.PushService;
import com.huawei.android.pushagent.core.support.entity.BaseResp;
import com.huawei.android.pushagent.core.support.entity.DeleteTokenReq;

public class DeleteTokenHandler extends BaseRequestHandler<DeleteTokenReq> {

    private boolean deleteFromDatabase(DeleteTokenReq req, String pkgName) {
        boolean result = false;
        boolean success = TokenManager.deregisterToken(pkgName, req.getSubjectId(), req.getDeleteType());
        if (!success) {
            responder.respond(new BaseResp());
        } else {
            result = true;
        }

        return result;
    }

    private boolean deleteFromSharedPrefs(DeleteTokenReq req, String pkgName) {
        boolean result = true;
        // Delete type 1 removes every token of the package; any other type removes only the entry
        // for this subject id.
        boolean deleted = req.getDeleteType() == 1 ? TokenManager.deleteTokensByPackage(pkgName, 1) : TokenManager.deleteTokenByKey(pkgName, req.getSubjectId(), 1);
        if (!deleted) {
            PushLogger.error("origin token is null in sp, cannot deregister");
            responder.respond(new BaseResp());
            result = false;
        }

        return result;
    }


    /**
     * The storage back end is chosen on each call from AppContext, and both paths report failure
     * by replying and returning false.
     */
    private boolean deleteToken(DeleteTokenReq req, String pkgName) {
        return AppContext.getInstance().isDatabaseSupported() ? this.deleteFromDatabase(req, pkgName) : this.deleteFromSharedPrefs(req, pkgName);
    }

    @Override
    protected void onRequest(DeleteTokenReq req) {
        PushLogger.info(req.toString());
        String pkgName = req.getPkgName();
        if (TextUtils.isEmpty(pkgName)) {
            replyWithCode(807135000);
            StatisticsReporter.reportResult(req.getPkgName(), 114, 807135000, 0L);
            return;
        }

        // For hosts below the version threshold, the request's user id is replaced by the current
        // user's id.
        if (isLegacyClient()) {
            req.setUserId(UserIdUtils.getCurrentUserId());
        }

        // Single-sender requests drop the subject id, so the later steps treat them as
        // whole-package operations.
        if (!req.isMultiSender()) {
            req.setSubjectId(null);
        }

        // The key combines package and user id, and the store and backup steps use it, while
        // cached-message removal uses the bare package name.
        String tokenKey = PushUtils.appendUserId(req.getPkgName(), req.getUserId());
        if (!deleteToken(req, tokenKey)) {
            return;
        }

        BackupTokenMigrator.removeOldBackupTokens(tokenKey, req.getSubjectId(), req.getDeleteType());

        // Package change code "40" is sent only when no subject id remains.
        if (TextUtils.isEmpty(req.getSubjectId())) {
            WiseTaskManager.processPackageChange(tokenKey, "40");
        }

        ServiceHelper.refresh(PushService.getAppContext());
        // The reply is sent before cached messages are removed.
        responder.respond(new BaseResp());
        CachedMessageManager.deleteAppMessages(pkgName, req.getUserId(), req.getSubjectId(), req.getDeleteType());
    }
}
