/*
 * Clears this device's push tokens and shuts the process down. process picks the token source by
 * whether a database is supported: restoreTokenCacheFromDb reads sender rows, and
 * restoreTokenCache reads preference keys. Each fills TokenCacheStore with a key built from the
 * app's stored ids, then posts a TokenDeleteTask. That task calls buildTokenDeleteList, sends the
 * cancel request, and then calls exitProcess, which wipes the stores and kills the process. An
 * empty source skips the request and exits at once.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.os.Process;
import android.text.TextUtils;

import com.huawei.android.pushagent.PushService;
import com.huawei.android.pushagent.database.dao.SenderInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class TokenRecoveryProcessor extends PushActionProcessor {
    private void restoreTokenCache(Context context) {
        Set<String> keys = TokenSpStore.getInstance().getAllKeys();
        // A null or empty key set leaves nothing to cancel, so the process exits straight away.
        if (keys == null || keys.size() == 0) {
            exitProcess();
            return;
        }
        AaidStore aaidStore = AaidStore.getInstance();
        AppConfigStore configStore = AppConfigStore.getInstance();
        TokenCacheStore tokenCache = TokenCacheStore.getInstance();
        // Each key gets a cache entry built from its aaid, project id, app id and fast-app flag,
        // with null as the second argument.
        for (String key : keys) {
            tokenCache.put(key, TokenUtils.buildKey(aaidStore.getAaid(key), null,
                    configStore.getProjectId(key), configStore.getAppId(key), configStore.getFastAppFlag(key)));
        }
        // Passing null for senderList makes buildTokenDeleteList use the keys.
        deleteTokensAsync(context, keys, null);
    }

    private void restoreTokenCacheFromDb(Context context) {
        List<SenderInfo> senderList = SenderInfoDao.querySenderInfoAll();
        // querySenderInfoAll is expected to return a list, not null, since size() is called on it
        // directly.
        if (senderList.size() == 0) {
            exitProcess();
            return;
        }
        TokenCacheStore tokenCache = TokenCacheStore.getInstance();
        for (SenderInfo senderInfo : senderList) {
            String token = senderInfo.getToken();
            // Rows without a token are skipped here and again when the delete list is built.
            if (TextUtils.isEmpty(token)) {
                continue;
            }
            String key = TokenUtils.buildKeyWithSuffix(
                    senderInfo.getPackageName(), senderInfo.getUserId(), senderInfo.getSubjectId());
            tokenCache.put(key, TokenUtils.buildKey(senderInfo.getAaid(), null, senderInfo.getProjectId(),
                    senderInfo.getAppId(), senderInfo.getFastAppFlag()));
        }
        // Passing null for the set makes buildTokenDeleteList use the sender rows.
        deleteTokensAsync(context, null, senderList);
    }

    /**
     * Builds one cancel entry, with delete reason 6, for each key or sender that has a non-empty
     * token. A non-null set takes priority. For keys, the token is read back from TokenSpStore,
     * and the package and subject id are parsed from the key itself. An empty list is still
     * returned and sent.
     */
    final List<CancelPushApp> buildTokenDeleteList(Set<String> set, List<SenderInfo> senderList) {
        List<CancelPushApp> list = new ArrayList<>();
        if (set != null) {
            for (String key : set) {
                String token = TokenSpStore.getInstance().getToken(key);
                if (TextUtils.isEmpty(token)) {
                    continue;
                }
                CancelPushApp app = new CancelPushApp();
                String pkgName = TokenUtils.getPkgFromKey(key);
                app.setPkgName(pkgName);
                app.setToken(token);
                app.setSubjectId(TokenUtils.getSubjectIdFromKey(key));
                app.setDeleteReason(6);
                String appId = AppConfigStore.getInstance().getAppId(key);
                app.setAppId(appId);
                String projectId = AppConfigStore.getInstance().getProjectId(key);
                app.setProjectId(projectId);
                list.add(app);
            }
        } else {
            for (SenderInfo senderInfo : senderList) {
                String token = senderInfo.getToken();
                if (TextUtils.isEmpty(token)) {
                    continue;
                }
                CancelPushApp app = new CancelPushApp();
                app.setPkgName(senderInfo.getPackageName());
                app.setToken(token);
                app.setSubjectId(senderInfo.getSubjectId());
                app.setDeleteReason(6);
                app.setAppId(senderInfo.getAppId());
                app.setProjectId(senderInfo.getProjectId());
                list.add(app);
            }
        }
        return list;
    }

    private void deleteTokensAsync(Context context, Set<String> set, List<SenderInfo> senderList) {
        AsyncSeqThread.post(new TokenDeleteTask(this, set, senderList, context));
    }

    /**
     * The kill comes last because no code runs after it.
     */
    final void exitProcess() {
        clearSenderDb();
        PushService.getInstance().onDestroy();
        releaseAllResources();
        Process.killProcess(Process.myPid());
    }

    private void clearSenderDb() {
        if (AppContext.getInstance().isDatabaseSupported()) {
            SenderInfoDao.clearTokensAndBackup();
        }
    }

    private void releaseAllResources() {
        boolean isDbSupported = AppContext.getInstance().isDatabaseSupported();
        // Preference-based token stores are wiped only when there is no database. With a database,
        // tokens sit in the sender tables handled by clearSenderDb.
        if (!isDbSupported) {
            TokenSpStore.getInstance().clearAll();
            BackupTokenSpStore.getInstance().clearAll();
            TokenSignStore.getInstance().clearAll();
        }

        PushConfig.getInstance().clearAll();
        ServiceConfigStore.getInstance().clearAll();
        DeviceIdStore.getInstance().clearAll();
        LocalStore.getInstance().clearAll();

        AppContext.getInstance().clearAll();
        // The net record is written back right after AppContext is cleared, so it survives the
        // wipe.
        AppContext.getInstance().setNetRecord(NetRecord.serialize());

        DeviceInfoStore.getInstance().clearAll();
        HwConfigHolder.getInstance().clearAll();
        ForbidListStore.getInstance().clearAll();
        ConfigSpStore.getInstance().clearAll();
        DnsConfigStore.getInstance().clearAll();

        new PushPreferences("push_shutdown").clearAll();
    }

    public void restoreTokens(Context context) {
        boolean isDbSupported = AppContext.getInstance().isDatabaseSupported();
        if (isDbSupported) {
            restoreTokenCacheFromDb(context);
        } else {
            restoreTokenCache(context);
        }
    }

    @Override
    public void process(Context context, Intent intent) {
        restoreTokens(context);
    }
}
