/*
 * Moves push data out of preference stores and re-encodes secrets. migrateIfNeeded turns tokens,
 * backup tokens and profiles into database rows and then clears the source stores. decryptAll
 * decrypts values held under KeyProvider's key, re-encoding some with StringCipher. When a
 * database is supported, it also decrypts stored messages and moves wise tasks and location
 * triggers into the database. Within each path, per-key lookups in the side stores happen before
 * those stores are cleared.
 */
package unnamed;

import android.text.TextUtils;
import android.util.ArrayMap;

import com.huawei.android.pushagent.database.dao.Profile;
import com.huawei.android.pushagent.database.dao.SenderInfo;
import com.huawei.android.pushagent.database.dao.SenderInfoBackup;
import com.huawei.android.pushagent.database.dao.TransMessage;
import com.huawei.android.pushagent.database.dao.WiseTask;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class DataMigrator {
    /**
     * Rewrites each value under its own key: it decrypts the value with KeyProvider's key and
     * stores the StringCipher encoding of the plain text. Every value must be a String, since the
     * cast throws for any other type. The same map is returned.
     */
    private static ArrayMap<String, Object> decryptValues(ArrayMap<String, Object> values) {
        if (values.isEmpty()) {
            return values;
        }
        for (String key : values.keySet()) {
            String value = (String) values.get(key);
            String decryptValue = CipherUtils.decrypt(value, KeyProvider.getKey());
            values.put(key, StringCipher.encryptText(decryptValue));
        }
        return values;
    }

    /**
     * Builds one SenderInfo per key, splitting the key into package, subject and user id. The
     * token, sign, aaid and app config are looked up by that same key. Only the token store is
     * cleared here, because the backup pass still needs the shared side stores.
     */
    private static void migrateTokensToDb(Map<String, ?> tokens) {
        Set<String> keys = tokens.keySet();
        List<SenderInfo> senderInfoList = new ArrayList<>(tokens.size());
        for (String key : keys) {
            SenderInfo senderInfo = new SenderInfo();
            senderInfo.setPackageName(TokenUtils.getPkgFromKey(key));
            senderInfo.setSubjectId(TokenUtils.getSubjectIdFromKey(key));
            senderInfo.setUserId(TokenUtils.getUserIdFromKey(key));
            senderInfo.setToken(TokenSpStore.getInstance().getToken(key));
            senderInfo.setTokenSign(TokenSignStore.getInstance().getTokenSign(key));
            senderInfo.setAaid(AaidStore.getInstance().getAaid(key));
            senderInfo.setProjectId(AppConfigStore.getInstance().getProjectId(key));
            senderInfo.setAppId(AppConfigStore.getInstance().getAppId(key));
            senderInfo.setFastAppFlag(AppConfigStore.getInstance().getFastAppFlag(key));
            senderInfoList.add(senderInfo);
        }
        SenderInfoDao.insertSenderInfoList(senderInfoList);
        TokenSpStore.getInstance().clearAll();
        PushLogger.forceDebug("migrate token from sp to db success.");
    }

    /**
     * Mirrors migrateTokensToDb, but reads BackupTokenSpStore and writes SenderInfoBackup rows. It
     * relies on the same side stores still being intact.
     */
    private static void migrateBackupTokensToDb(Map<String, ?> backupTokens) {
        Set<String> keys = backupTokens.keySet();
        List<SenderInfoBackup> senderInfoList = new ArrayList<>(backupTokens.size());
        for (String key : keys) {
            SenderInfoBackup senderInfo = new SenderInfoBackup();
            senderInfo.setPackageName(TokenUtils.getPkgFromKey(key));
            senderInfo.setSubjectId(TokenUtils.getSubjectIdFromKey(key));
            senderInfo.setUserId(TokenUtils.getUserIdFromKey(key));
            senderInfo.setToken(BackupTokenSpStore.getInstance().getToken(key));
            senderInfo.setTokenSign(TokenSignStore.getInstance().getTokenSign(key));
            senderInfo.setAaid(AaidStore.getInstance().getAaid(key));
            senderInfo.setProjectId(AppConfigStore.getInstance().getProjectId(key));
            senderInfo.setAppId(AppConfigStore.getInstance().getAppId(key));
            senderInfo.setFastAppFlag(AppConfigStore.getInstance().getFastAppFlag(key));
            senderInfoList.add(senderInfo);
        }
        SenderInfoDao.insertSenderInfoBackupList(senderInfoList);
        BackupTokenSpStore.getInstance().clearAll();
        PushLogger.forceDebug("migrate backup token from sp to db success.");
    }

    /**
     * Fills each row's plain body and token by decrypting its encrypted fields, then writes all
     * rows back in one update.
     */
    private static void migrateTransMessages() {
        List<TransMessage> transMessages = DbUtils.queryAll(TransMessage.class);
        if (transMessages.isEmpty()) {
            return;
        }
        for (TransMessage item : transMessages) {
            item.setMsgBody(CipherUtils.decrypt(item.getEncryptMsgBody(), KeyProvider.getKey()));
            item.setToken(CipherUtils.decrypt(item.getEncryptToken(), KeyProvider.getKey()));
        }
        DbUtils.updateList(transMessages);
    }

    private static void migrateWiseTasks() {
        List<WiseTask> localTasks = WiseTaskSpUtils.queryAllTasks();
        if (localTasks.isEmpty()) {
            return;
        }
        for (WiseTask item : localTasks) {
            WiseTaskSpUtils.fillMsgToken(item);
        }
        // Each task gets its msg token filled in before being handed to saveTasks, and then both
        // task preference files are cleared.
        WiseTaskDbOperator.saveTasks(localTasks);
        new PushPreferences("WiseTask").clearAll();
        new PushPreferences("WiseTaskMsg").clearAll();
        // Reached only when at least one wise task existed, because the method returned earlier
        // otherwise.
        List tasks = WiseTaskSpUtils.queryAllLocationTriggers();
        if (tasks.isEmpty()) {
            return;
        }
        DbUtils.insertList(tasks);
        new PushPreferences("LocationTrigger").clearAll();
    }

    /**
     * Tokens are moved first, then profiles. Each step returns early on an empty source, so calls
     * after a finished migration only log.
     */
    public static void migrateIfNeeded() {
        if (!AppContext.getInstance().isDatabaseSupported()) {
            PushLogger.forceInfoMessage("not support db when local data updater.");
            return;
        }
        migrateSpTokens();
        migrateProfiles();
    }

    private static void migrateSpTokens() {
        Map<String, ?> tokens = TokenSpStore.getInstance().getAll();
        Map<String, ?> backupTokens = BackupTokenSpStore.getInstance().getAll();
        // If just one map is empty, both helpers still run and the other map is migrated.
        if (tokens.isEmpty() && backupTokens.isEmpty()) {
            PushLogger.forceDebug("has already migrate token and backup token from sp to db.");
            return;
        }
        migrateTokensToDb(tokens);
        migrateBackupTokensToDb(backupTokens);
        // Cleared only after both passes, since each pass looks up sign, aaid and app config by
        // key.
        TokenSignStore.getInstance().clearAll();
        AaidStore.getInstance().clearAll();
        AppConfigStore.getInstance().clearAll();
        PushLogger.forceDebug("migrate token and backup token from sp to db success.");
    }

    /**
     * Each entry becomes a Profile built from its key and its String value. The store is cleared
     * only after insertProfiles returns.
     */
    private static void migrateProfiles() {
        Map<String, ?> tokens = ProfileSpStore.getInstance().getAll();
        if (tokens.isEmpty()) {
            return;
        }
        PushLogger.forceInfoMessage("updateProfile.");
        List<Profile> profiles = new ArrayList<>(tokens.size());
        for (Map.Entry<String, ?> entry : tokens.entrySet()) {
            String key = entry.getKey();
            String profileStr = (String) entry.getValue();
            Profile profile = new Profile(key, profileStr);
            profiles.add(profile);
        }
        ProfileDao.insertProfiles(profiles);
        ProfileSpStore.getInstance().clearAll();
    }

    public static void decryptAll() {
        decryptPreferences();
        if (AppContext.getInstance().isDatabaseSupported()) {
            migrateDatabase();
        }
    }

    /**
     * The device id and both PushConfig secrets are written back only when both the stored value
     * and the decrypted value are non-empty. An empty decrypt result therefore leaves the old
     * value in place.
     */
    private static void decryptPreferences() {
        String deviceId = DeviceIdStore.getInstance().getEncryptedDeviceId();
        if (!TextUtils.isEmpty(deviceId)) {
            deviceId = CipherUtils.decrypt(deviceId, KeyProvider.getKey());
            if (!TextUtils.isEmpty(deviceId)) {
                DeviceIdStore.getInstance().setDeviceId(deviceId);
            }
        }
        decryptBackupTokens();
        decryptTokens();
        decryptSecretStore();
        String secretA = PushConfig.getInstance().getSecretA();
        if (!TextUtils.isEmpty(secretA)) {
            secretA = CipherUtils.decrypt(secretA, KeyProvider.getKey());
            if (!TextUtils.isEmpty(secretA)) {
                PushConfig.getInstance().setSecretA(secretA);
            }
        }
        String secretB = PushConfig.getInstance().getSecretB();
        if (!TextUtils.isEmpty(secretB)) {
            secretB = CipherUtils.decrypt(secretB, KeyProvider.getKey());
            if (!TextUtils.isEmpty(secretB)) {
                PushConfig.getInstance().setSecretB(secretB);
            }
        }
    }

    /**
     * Here the keys, not the values, are decrypted and re-encoded, and each value is carried over
     * unchanged. The new map is complete before the store is cleared and refilled.
     */
    private static void decryptSecretStore() {
        Map<String, ?> values = UnregisterInfoStore.getInstance().getAll();
        if (values.isEmpty()) {
            return;
        }
        ArrayMap<String, Object> params = new ArrayMap<>(values.size());
        for (Map.Entry<String, ?> entry : values.entrySet()) {
            params.put(StringCipher.encryptText(CipherUtils.decrypt(entry.getKey(), KeyProvider.getKey())), entry.getValue());
        }
        values.clear();
        UnregisterInfoStore.getInstance().clearAll();
        UnregisterInfoStore.getInstance().putAll(params);
        params.clear();
    }

    private static void decryptBackupTokens() {
        Map<String, ?> backupTokens = BackupTokenSpStore.getInstance().getAll();
        if (backupTokens.isEmpty()) {
            return;
        }
        // Entries are copied out before clearAll so they survive it. The copy is then rewritten by
        // decryptValues and put back.
        ArrayMap<String, Object> values = new ArrayMap<>(backupTokens.size());
        values.putAll(backupTokens);
        backupTokens.clear();
        BackupTokenSpStore.getInstance().clearAll();
        BackupTokenSpStore.getInstance().putAll(decryptValues(values));
        values.clear();
    }

    private static void decryptTokens() {
        Map<String, ?> tokens = TokenSpStore.getInstance().getAll();
        if (tokens.isEmpty()) {
            return;
        }
        // Same steps as decryptBackupTokens, applied to TokenSpStore.
        ArrayMap<String, Object> values = new ArrayMap<>(tokens.size());
        values.putAll(tokens);
        tokens.clear();
        TokenSpStore.getInstance().clearAll();
        TokenSpStore.getInstance().putAll(decryptValues(values));
        values.clear();
    }

    private static void migrateDatabase() {
        migrateTransMessages();
        migrateWiseTasks();
    }
}
