/*
 * Moves push tokens aside when the region switches and drops stale backup copies, using a database
 * path or a shared-preferences path depending on AppContext.isDatabaseSupported. onRegionSwitched
 * saves the switch time and the previous belong id, wipes config, then migrateTokens copies live
 * tokens into backup storage, writes cache entries and clears the live stores.
 * removeOldBackupTokens deletes backup tokens for a package and scope, handing each non-empty
 * removed token to UnregisterInfoStore first.
 */
package unnamed;

import android.content.Context;
import android.text.TextUtils;
import android.util.ArrayMap;

import com.huawei.android.pushagent.database.dao.SenderInfo;
import com.huawei.android.pushagent.database.dao.SenderInfoBackup;

import java.util.List;

public class BackupTokenMigrator {
    /**
     * Reads the backup token first so that a non-empty one can be handed to UnregisterInfoStore
     * under a cache key built from the package, 5 and subjectId; an empty or absent token leaves
     * both stores untouched.
     */
    private static void removeBackupTokenFromSp(String pkgName, String subjectId) {
        String oldBackupToken = BackupTokenSpStore.getInstance().getToken(pkgName, subjectId);
        if (!TextUtils.isEmpty(oldBackupToken)) {
            PushLogger.info("remove old backup token from sp");
            BackupTokenSpStore.getInstance().removeToken(pkgName, subjectId);
            UnregisterInfoStore.getInstance().saveEncodedToken(oldBackupToken, TokenUtils.buildCacheKey(pkgName, 5, subjectId));
        }
    }

    private static void removeSpBackupTokensWithPrefix(String prefix) {
        for (String key : BackupTokenSpStore.getInstance().getAll().keySet()) {
            // Appending "/" to both sides matches a key equal to the prefix or starting with the
            // prefix plus "/": for prefix "com.a", keys "com.a" and "com.a/3" match but "com.ab"
            // does not.
            if ((key + "/").startsWith(prefix + "/")) {
                removeBackupTokenFromSp(prefix, TokenUtils.getSubjectIdFromKey(key));
            }
        }
    }

    public static void removeOldBackupTokens(String pkgName, String subjectId, int tokenScope) {
        if (AppContext.getInstance().isDatabaseSupported()) {
            removeOldBackupTokensFromDb(pkgName, subjectId, tokenScope);
        } else {
            removeOldBackupTokensFromSp(pkgName, subjectId, tokenScope);
        }
    }

    private static void removeOldBackupTokensFromSp(String pkgName, String subjectId, int tokenScope) {
        // Scope 1 drops every backup entry whose key starts with the package name. Other scopes
        // drop only the entry for subjectId.
        if (tokenScope == 1) {
            removeSpBackupTokensWithPrefix(pkgName);
            return;
        }
        removeBackupTokenFromSp(pkgName, subjectId);
    }

    private static void removeOldBackupTokensFromDb(String pkgName, String subjectId, int tokenScope) {
        PushLogger.info("remove old backup token from db");
        // pkgName is split into its package and user-id parts for the query; every returned row is
        // deleted afterwards, including rows with an empty token, which are only skipped for
        // UnregisterInfoStore.
        List<SenderInfoBackup> sibs = SenderInfoDao.querySenderInfoBackupList(PushUtils.getPackagePart(pkgName), PushUtils.getUserIdPart(pkgName), subjectId, tokenScope);
        for (SenderInfoBackup sib : sibs) {
            if (!TextUtils.isEmpty(sib.getToken())) {
                UnregisterInfoStore.getInstance().saveEncodedToken(sib.getToken(), TokenUtils.buildSenderKey(pkgName, 5, sib));
            }
        }
        SenderInfoDao.deleteSenderInfoBackupList(sibs);
    }

    public static boolean isBelongIdMismatch() {
        String dbBelongId = PushConfig.getInstance().getStoredBelongId();
        String currentBelongId = PushConfig.getInstance().getBelongId();
        // True only when a stored belong id exists and differs from the current one; an empty
        // stored id never counts as a mismatch.
        return (TextUtils.isEmpty(dbBelongId) || dbBelongId.equals(currentBelongId)) ? false : true;
    }

    private static void migrateTokens() {
        if (AppContext.getInstance().isDatabaseSupported()) {
            migrateDbTokens();
        } else {
            migrateSpTokens();
        }
    }

    private static void migrateSpTokens() {
        // Clearing first keeps backups from an earlier switch from mixing with this copy; the
        // tokens go into a local map before TokenSpStore is cleared at the end.
        BackupTokenSpStore.getInstance().clearAll();
        ArrayMap<String, Object> regTokens = new ArrayMap<>();
        regTokens.putAll(TokenSpStore.getInstance().getAll());
        BackupTokenSpStore.getInstance().putAll(regTokens);
        for (String pkgName : regTokens.keySet()) {
            String aaid = AaidStore.getInstance().getAaid(pkgName);
            String projectId = AppConfigStore.getInstance().getProjectId(pkgName);
            String appId = AppConfigStore.getInstance().getAppId(pkgName);
            String cacheValue = TokenUtils.buildKey(TextUtils.isEmpty(aaid) ? "true" : aaid, null, projectId, appId, AppConfigStore.getInstance().getFastAppFlag(pkgName));
            TokenCacheStore.getInstance().put(pkgName, cacheValue);
        }
        regTokens.clear();
        TokenSpStore.getInstance().clearAll();
        TokenSignStore.getInstance().clearAll();
    }

    private static void migrateDbTokens() {
        for (SenderInfo sif : SenderInfoDao.queryAllSenderInfoFields()) {
            // Only senders holding a non-empty token get a cache entry, keyed by package, user id
            // and subject id; backupAndClearTokens runs once after the loop.
            if (!TextUtils.isEmpty(sif.getToken())) {
                String aaid = sif.getAaid();
                if (TextUtils.isEmpty(aaid)) {
                    aaid = "true";
                }
                String key = TokenUtils.buildKeyWithSuffix(sif.getPackageName(), sif.getUserId(), sif.getSubjectId());
                String cacheValue = TokenUtils.buildKey(aaid, null, sif.getProjectId(), sif.getAppId(), sif.getFastAppFlag());
                TokenCacheStore.getInstance().put(key, cacheValue);
            }
        }
        SenderInfoDao.backupAndClearTokens();
    }

    public static void onRegionSwitched(Context context) {
        PushLogger.info("switch region, clear local config, close channel and force connect push server");
        AppContext.getInstance().setRegionSwitchTime(System.currentTimeMillis());
        // This read must come before PushConfig.clearAll below.
        AppContext.getInstance().setLastBelongId(PushConfig.getInstance().getStoredBelongId());
        PushConfig.getInstance().clearAll();
        LocalConfigPreferences.getInstance().clearAll();
        migrateTokens();
        // A sync is requested only when the migration left cache entries, so a device with no
        // tokens skips it.
        if (TokenCacheStore.getInstance().hasData()) {
            PushLogger.info("switch region successfully, get new tokens");
            TokenSyncHelper.sync(context, null, null, null);
        }
        ConnectManager.getInstance().resetWithCode(261);
        ConnectManager.getPushConnection().setForceSkip(true);
        NetRecord.add(300, (byte) 1);
    }
}
