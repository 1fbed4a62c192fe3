/*
 * Unregisters one app's push token. process checks the package and token extras, decrypting the
 * token first when flagged, and builds a user-and-package key. unregisterToken then compares the
 * token with the stored current or backup token, from the database or from preferences. Only on a
 * match are tokens removed. After that, old backup tokens, the package's tasks (when the subject
 * id is empty), service state and cached messages are cleaned up. Missing input or a mismatch
 * returns early without removing anything.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.huawei.android.pushagent.database.dao.SenderInfo;
import com.huawei.android.pushagent.database.dao.SenderInfoBackup;

import java.util.List;

public class TokenUnregisterProcessor extends PushActionProcessor {
    /**
     * With deleteType 0, the first row's token is used. Otherwise only a row with an empty subject
     * id qualifies, and null means none did.
     */
    private String findTokenBySubject(List<SenderInfo> senderList, int deleteType) {
        if (senderList == null || senderList.isEmpty()) {
            return null;
        }
        if (deleteType == 0) {
            return senderList.get(0).getToken();
        }
        for (SenderInfo sender : senderList) {
            if (TextUtils.isEmpty(sender.getSubjectId())) {
                return sender.getToken();
            }
        }
        return null;
    }

    private boolean unregisterToken(Intent intent, String token, String userPkgKey) {
        boolean isDbSupported = AppContext.getInstance().isDatabaseSupported();
        if (isDbSupported) {
            return unregisterFromDb(intent, token, userPkgKey);
        }
        return unregisterFromSp(intent, token, userPkgKey);
    }

    /**
     * Applies the same selection rule as findTokenBySubject to backup rows.
     */
    private String findBackupToken(List<SenderInfoBackup> backupList, int deleteType) {
        if (backupList == null || backupList.isEmpty()) {
            return null;
        }
        if (deleteType == 0) {
            return backupList.get(0).getToken();
        }
        for (SenderInfoBackup senderBackup : backupList) {
            String subjectId = senderBackup.getSubjectId();
            if (TextUtils.isEmpty(subjectId)) {
                return senderBackup.getToken();
            }
        }
        return null;
    }

    private boolean unregisterFromSp(Intent intent, String token, String userPkgKey) {
        String subjectId = intent.getStringExtra("subjectId");
        String spToken = TokenSpStore.getInstance().getToken(userPkgKey, subjectId);
        String backToken = BackupTokenSpStore.getInstance().getToken(userPkgKey, subjectId);
        // token is non-null here, so comparing it with a missing stored value gives false. A match
        // in either the current or the backup store is enough.
        if (!token.equals(spToken) && !token.equals(backToken)) {
            PushLogger.info("token is not exist or not match from sp, don't need to unreg");
            return false;
        }
        // Two extras with close names are read: delete_type is passed on as the delete type, while
        // deleteType 1 switches to removing every token of the package.
        int deleteType = intent.getIntExtra("delete_type", 0);
        int removeType = intent.getIntExtra("deleteType", 0);
        if (removeType == 1) {
            return TokenManager.deleteTokensByPackage(userPkgKey, deleteType);
        }
        return TokenManager.deleteTokenByKey(userPkgKey, subjectId, deleteType);
    }

    private boolean unregisterFromDb(Intent intent, String token, String userPkgKey) {
        // The key is split back into package and user id for the queries.
        String pkg = PushUtils.getPackagePart(userPkgKey);
        int userId = PushUtils.getUserIdPart(userPkgKey);
        String subjectId = intent.getStringExtra("subjectId");
        int deleteType = intent.getIntExtra("deleteType", 0);
        List<SenderInfo> senderList = SenderInfoDao.querySenderInfoList(pkg, userId, subjectId, deleteType);
        List<SenderInfoBackup> backupList =
                SenderInfoDao.querySenderInfoBackupList(pkg, userId, subjectId, deleteType);
        String dbToken = findTokenBySubject(senderList, deleteType);
        String backupToken = findBackupToken(backupList, deleteType);
        if (!token.equals(dbToken) && !token.equals(backupToken)) {
            PushLogger.info("token is not exist or not match from db, don't need to unreg");
            return false;
        }
        // Here delete_type is the copy type for saveAndClearTokens, while deleteType shaped the
        // queries. Rows are deleted only if saveAndClearTokens reports success.
        int copyType = intent.getIntExtra("delete_type", 0);
        boolean backSuccess = TokenUtils.saveAndClearTokens(userPkgKey, senderList, copyType);
        if (backSuccess) {
            SenderInfoDao.deleteSenderInfoList(senderList);
        }
        return backSuccess;
    }

    @Override
    public void process(Context ctx, Intent intent) {
        String packageName = intent.getStringExtra("pkg_name");
        if (TextUtils.isEmpty(packageName)) {
            PushLogger.forceWarnMessage("package name is null, cannot deregister");
            return;
        }
        String originToken = intent.getStringExtra("device_token");
        if (TextUtils.isEmpty(originToken)) {
            PushLogger.forceWarnMessage("origin token is null, cannot deregister");
            return;
        }
        // Without the isTokenEncrypt flag, the token is used as given.
        boolean isTokenEncrypted = intent.getBooleanExtra("isTokenEncrypt", false);
        String token = originToken;
        if (isTokenEncrypted) {
            token = CipherUtils.decrypt(token, KeyProvider.getKey());
            if (TextUtils.isEmpty(token)) {
                PushLogger.forceWarnMessage("token is null, cannot deregister");
                return;
            }
        }
        PushLogger.info("UnRegister Token Processor, package: " + packageName);

        String userid = intent.getStringExtra("userid");
        // Without a userid extra, the current user's id is used.
        if (TextUtils.isEmpty(userid)) {
            userid = String.valueOf(UserIdUtils.getCurrentUserId());
        }
        boolean isMultiSender = intent.getBooleanExtra("isMultiSender", false);
        // When isMultiSender is false, the subject id is forced to "", so every later read of the
        // extra sees an empty subject id.
        if (!isMultiSender) {
            intent.putExtra("subjectId", "");
        }
        String userPkgKey = PushUtils.appendUserIdText(packageName, userid);
        if (!unregisterToken(intent, token, userPkgKey)) {
            PushLogger.warn("token is not exist or not match, don't need to unreg");
            return;
        }
        String subjectId = intent.getStringExtra("subjectId");
        int deleteType = intent.getIntExtra("deleteType", 0);
        BackupTokenMigrator.removeOldBackupTokens(userPkgKey, subjectId, deleteType);
        // Only an empty subject id changes the package's tasks: "38" when from is unInstall, and
        // "40" for anything else, including a missing extra.
        if (TextUtils.isEmpty(subjectId)) {
            String from = intent.getStringExtra("from");
            WiseTaskManager.processPackageChange(userPkgKey, "unInstall".equals(from) ? "38" : "40");
        }
        ServiceHelper.refresh(ctx);
        int userIdNum = PushUtils.getUserIdPart(userPkgKey);
        String subjId = intent.getStringExtra("subjectId");
        CachedMessageManager.deleteAppMessages(packageName, userIdNum, subjId, deleteType);
    }
}
