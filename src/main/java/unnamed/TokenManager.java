package unnamed;

import android.content.Context;
import android.text.TextUtils;
import android.util.Pair;

import com.huawei.android.pushagent.PushService;
import com.huawei.android.pushagent.database.dao.SenderInfo;
import com.huawei.android.pushagent.database.dao.SenderInfoBackup;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Manages push tokens and sender registration information.
 */
public abstract class TokenManager {
    /**
     * Deletes all tokens whose keys start with the specified package name.
     *
     * @param pkgWithUserId package name with user id appended
     * @param reason the reason for deletion
     * @return true if any tokens were deleted, false otherwise
     */
    public static boolean deleteTokensByPackage(String pkgWithUserId, int reason) {
        boolean deleted = false;
        for (String k : TokenSpStore.getInstance().getAllKeys()) {
            // Every key starting with pkgWithUserId is tried, and one successful delete is enough
            // to return true.
            if ((k + "/").startsWith(pkgWithUserId + "/") && deleteTokenByKey(pkgWithUserId, TokenUtils.getSubjectIdFromKey(k), reason)) {
                deleted = true;
            }
        }
        return deleted;
    }

    /**
     * Deregisters invalid senders if the database mode is not active.
     *
     * @param context the application context
     */
    public static void deregisterIfNeeded(Context context) {
        // Outside DB mode, tokens live in TokenSpStore, which is the store cleanInvalidTokens
        // scans.
        if (!AppContext.getInstance().isDatabaseSupported()) {
            cleanInvalidTokens(context);
        }
    }

    /**
     * Moves the tokens of packages that fail the install check to the unregister store.
     *
     * @param context the application context
     */
    private static void cleanInvalidTokens(Context context) {
        Set<String> allKeys = TokenSpStore.getInstance().getAllKeys();
        if (allKeys.size() > 0) {
            for (String key : allKeys) {
                String packageName = TokenUtils.getPkgFromKey(key);
                // The host package is never cleaned.
                if (!PackageHelper.isHostPackage(packageName)) {
                    int userId = TokenUtils.getUserIdFromKey(key);
                    // Only a check result of 0 moves the token.
                    if (PushUtils.checkPackageInstalled(context, packageName, userId) == 0) {
                        String token = TokenSpStore.getInstance().getToken(key);
                        String subjectId = TokenUtils.getSubjectIdFromKey(key);
                        String pkgWithUserId = PushUtils.appendUserId(packageName, userId);
                        String cacheKey = TokenUtils.buildCacheKey(pkgWithUserId, 4, subjectId);
                        // Saved under reason 4 before removal, so the token stays in the
                        // unregister store after its entry is gone.
                        UnregisterInfoStore.getInstance().saveEncodedToken(token, cacheKey);
                        TokenSpStore.getInstance().removeToken(pkgWithUserId, subjectId);
                        BackupTokenMigrator.removeOldBackupTokens(pkgWithUserId, subjectId, 0);
                    }
                }
            }
        }
    }

    /**
     * Clears the token and token sign from the sender info object.
     *
     * @param info the sender info
     */
    private static void clearToken(SenderInfo info) {
        // Uses empty strings, not null, so isEmpty checks read this as no token. Only the object
        // changes; updateSenderInfo saves it.
        info.setToken("");
        info.setTokenSign("");
    }

    /**
     * Updates the sender info in the database with the provided registration parameters.
     *
     * @param info the sender info
     * @param aaid the alliance application ID
     * @param projectId the project identifier
     * @param appId the application identifier
     * @param isFastApp whether it is a fast app
     */
    private static void updateSenderInfo(SenderInfo info, String aaid, String projectId, String appId, boolean isFastApp) {
        // Saves the whole record, including any token fields changed on info before this call.
        info.setAaid(aaid);
        info.setProjectId(projectId);
        info.setAppId(appId);
        info.setFastAppFlag(TokenUtils.boolToInt(isFastApp));
        SenderInfoDao.saveSenderInfo(info);
    }

    /**
     * Records a token removed from the database in the unregister information store.
     *
     * @param token the token string
     * @param info the sender info
     * @param pkgWithUserId the package name with user id
     * @param reason the reason for deletion
     */
    private static void deleteTokenFromDb(String token, SenderInfo info, String pkgWithUserId, int reason) {
        // Touches only the unregister store; callers clear and save the database record first.
        UnregisterInfoStore.getInstance().saveEncodedToken(token, TokenUtils.buildSenderKey(pkgWithUserId, reason, info));
        PushLogger.forceInfoMessage("delete token from db, reason: " + reason);
    }

    /**
     * Deletes a token from SharedPreferences and backs it up.
     *
     * @param token the token string
     * @param pkgWithUserId the package name with user id
     * @param reason the reason for deletion
     * @param subjectId the subject identifier
     */
    private static void deleteTokenFromAll(String token, String pkgWithUserId, int reason, String subjectId) {
        PushLogger.forceInfoMessage("delete token from sp,reason: " + reason);
        // The token is stored under the cache key before its entries are removed.
        UnregisterInfoStore.getInstance().saveEncodedToken(token, TokenUtils.buildCacheKey(pkgWithUserId, reason, subjectId));
        TokenSpStore.getInstance().removeToken(pkgWithUserId, subjectId);
        TokenSignStore.getInstance().removeTokenSign(pkgWithUserId, subjectId);
    }

    /**
     * Saves the aaid and the sender app data of a package.
     *
     * @param pkgWithUserId the package name with user id
     * @param subjectId the subject identifier
     * @param projectId the project identifier
     * @param appId the application identifier
     * @param isFastApp whether it is a fast app
     * @param aaid the alliance application ID
     */
    private static void saveSenderData(String pkgWithUserId, String subjectId, String projectId, String appId, boolean isFastApp, String aaid) {
        // Stores the caller's aaid and sender app data, so later checks compare against this
        // registration. Every false result of checkToken goes through it.
        AaidStore.getInstance().putAaid(pkgWithUserId, subjectId, aaid);
        AppConfigStore.getInstance().saveSenderApp(pkgWithUserId, subjectId, projectId, appId, isFastApp);
    }

    /**
     * Checks if sender info needs updating based on current parameters.
     *
     * @param info the sender info
     * @param projectId the project identifier
     * @param isFastApp whether it is a fast app
     * @return true if update is needed, false otherwise
     */
    private static boolean needsUpdate(SenderInfo info, String projectId, boolean isFastApp) {
        // The stored project id must not be null; the incoming one is normalized before comparing.
        return !info.getProjectId().equals(StringUtils.nullToEmpty(projectId)) || info.getFastAppFlag() != TokenUtils.boolToInt(isFastApp);
    }

    /**
     * Handles the case where no valid token is found.
     *
     * @param rspMessage the push result response
     * @param isHideNoti whether the message is still displayed without a token
     * @return true if the message is still displayed, false otherwise
     */
    private static boolean handleNoToken(PushState rspMessage, boolean isHideNoti) {
        if (isHideNoti) {
            PushLogger.forceInfoMessage("no token but display");
            rspMessage.setResultCode((byte) 25);
            return true;
        }
        PushLogger.errorMessage("no token exist");
        rspMessage.setResultCode((byte) 5);
        return false;
    }

    /**
     * Checks if the token for the given parameters is valid and up to date.
     *
     * @param pkgWithUserId package name with user id
     * @param subjectId subject identifier
     * @param aaid alliance application ID
     * @param projectId project identifier
     * @param appId application identifier
     * @param isFastApp fast app flag
     * @return true if token is valid, false otherwise
     */
    public static boolean checkToken(String pkgWithUserId, String subjectId, String aaid, String projectId, String appId, boolean isFastApp) {
        // Checks run in this order: stored token, appId, aaid, token sign. Each failure records
        // the caller's data and returns false. A stored token is moved to the unregister store
        // with reason 7 for an appId mismatch, 2 for a missing or changed aaid, and 3 for a
        // missing token sign.
        String tokenFromSp = TokenSpStore.getInstance().getToken(pkgWithUserId, subjectId);
        if (TextUtils.isEmpty(tokenFromSp)) {
            saveSenderData(pkgWithUserId, subjectId, projectId, appId, isFastApp, aaid);
            return false;
        }
        String appIdFromSp = AppConfigStore.getInstance().getAppId(pkgWithUserId, subjectId);
        // An empty appId skips this check; the stored value is normalized before comparing.
        if (!TextUtils.isEmpty(appId) && !appId.equals(StringUtils.nullToEmpty(appIdFromSp))) {
            saveSenderData(pkgWithUserId, subjectId, projectId, appId, isFastApp, aaid);
            deleteTokenFromAll(tokenFromSp, pkgWithUserId, 7, subjectId);
            return false;
        } else if (TextUtils.isEmpty(aaid)) {
            // Without an aaid, the token is accepted without the aaid or token sign checks.
            return true;
        } else {
            String aaidFromSp = AaidStore.getInstance().getAaidFor(pkgWithUserId, subjectId);
            String profileRoot;
            if (TextUtils.isEmpty(aaidFromSp)) {
                saveSenderData(pkgWithUserId, subjectId, projectId, appId, isFastApp, aaid);
                deleteTokenFromAll(tokenFromSp, pkgWithUserId, 2, subjectId);
                return false;
            } else if (!aaidFromSp.equals(aaid)) {
                saveSenderData(pkgWithUserId, subjectId, projectId, appId, isFastApp, aaid);
                deleteTokenFromAll(tokenFromSp, pkgWithUserId, 2, subjectId);
                // Without a subject id, every profile under "package/user/" is removed and
                // processPackageChange runs with "41". Otherwise only "package/user/subjectId/" is
                // removed.
                if (TextUtils.isEmpty(subjectId)) {
                    WiseTaskManager.processPackageChange(pkgWithUserId, "41");
                    profileRoot = PushUtils.getPackagePart(pkgWithUserId) + "/" + UserIdUtils.formatUserId(PushUtils.getUserIdPart(pkgWithUserId)) + "/";
                    ProfileSpStore.getInstance().removeAllProfiles(profileRoot);
                } else {
                    profileRoot = PushUtils.getPackagePart(pkgWithUserId) + "/" + UserIdUtils.formatUserId(PushUtils.getUserIdPart(pkgWithUserId)) + "/" + subjectId + "/";
                    ProfileSpStore.getInstance().removeAllProfiles(profileRoot);
                }
                return false;
            } else if (TextUtils.isEmpty(TokenSignStore.getInstance().getTokenSign(pkgWithUserId, subjectId))) {
                saveSenderData(pkgWithUserId, subjectId, projectId, appId, isFastApp, aaid);
                deleteTokenFromAll(tokenFromSp, pkgWithUserId, 3, subjectId);
                return false;
            } else {
                return true;
            }
        }
    }

    /**
     * Cleans up tokens for a specific user.
     *
     * @param userId the user id
     */
    public static void cleanUserTokens(int userId) {
        // DB mode only. The user's SenderInfo and backup rows are merged into one list, deleted
        // from both tables, and passed to saveTokens with 8. Only the service start depends on its
        // result.
        if (!AppContext.getInstance().isDatabaseSupported()) {
            return;
        }
        // A raw List is used because it also takes SenderInfoBackup rows.
        List infoList = SenderInfoDao.querySenderInfoByUser(userId);
        List<SenderInfoBackup> backupList = SenderInfoDao.querySenderInfoBackupByUser(userId);
        if (!backupList.isEmpty() || !infoList.isEmpty()) {
            if (!infoList.isEmpty()) {
                SenderInfoDao.deleteSenderInfoByUser(userId);
            } else {
                infoList = null;
            }
            if (!backupList.isEmpty()) {
                // When there are no SenderInfo rows, the backups go into a new list sized to them.
                if (infoList == null || infoList.isEmpty()) {
                    infoList = new ArrayList(backupList.size());
                }
                infoList.addAll(backupList);
                SenderInfoDao.deleteSenderInfoBackupByUser(userId);
            }
            if (TokenUtils.saveTokens(infoList, 8)) {
                ServiceHelper.startService(PushService.getAppContext());
            }
        }
    }

    /**
     * Retrieves or creates sender info based on provided parameters.
     *
     * @param packageWithUserId package name with user id
     * @param subjectId subject identifier
     * @param aaid alliance application ID
     * @param projectId project identifier
     * @param appId application identifier
     * @param isFastApp fast app flag
     * @return SenderInfo if found and valid, null otherwise
     */
    public static SenderInfo getOrCreateSenderInfo(String packageWithUserId, String subjectId, String aaid, String projectId, String appId, boolean isFastApp) {
        String packageName = PushUtils.getPackagePart(packageWithUserId);
        int userId = PushUtils.getUserIdPart(packageWithUserId);
        SenderInfo senderInfo = SenderInfoDao.querySenderInfo(packageName, userId, subjectId);
        String token;
        if (senderInfo == null) {
            PushLogger.forceDebug("createSendInfo start");
            SenderInfoDao.insertSenderInfo(packageWithUserId, subjectId, aaid, projectId, appId, isFastApp);
            return null;
        } else if (TextUtils.isEmpty(senderInfo.getToken())) {
            updateSenderInfo(senderInfo, aaid, projectId, appId, isFastApp);
            return null;
        } else {
            token = senderInfo.getToken();
            if (!TextUtils.isEmpty(appId) && !appId.equals(senderInfo.getAppId())) {
                clearToken(senderInfo);
                updateSenderInfo(senderInfo, aaid, projectId, appId, isFastApp);
                deleteTokenFromDb(token, senderInfo, packageWithUserId, 7);
                return null;
            } else if (TextUtils.isEmpty(aaid)) {
                // With no aaid, the record is returned unchanged.
                return senderInfo;
            } else {
                if (TextUtils.isEmpty(senderInfo.getAaid())) {
                    clearToken(senderInfo);
                    updateSenderInfo(senderInfo, aaid, projectId, appId, isFastApp);
                    deleteTokenFromDb(token, senderInfo, packageWithUserId, 2);
                    return null;
                } else if (!senderInfo.getAaid().equals(aaid)) {
                    clearToken(senderInfo);
                    updateSenderInfo(senderInfo, aaid, projectId, appId, isFastApp);
                    deleteTokenFromDb(token, senderInfo, packageWithUserId, 2);
                    // Same profile cleanup as in checkToken, but through ProfileDao.
                    if (TextUtils.isEmpty(subjectId)) {
                        WiseTaskManager.processPackageChange(packageWithUserId, "41");
                        ProfileDao.deleteByPkgAndUser(packageName, UserIdUtils.formatUserId(userId));
                    } else {
                        ProfileDao.deleteProfilesOfUser(packageName, subjectId, UserIdUtils.formatUserId(userId));
                    }
                    return null;
                } else if (TextUtils.isEmpty(senderInfo.getTokenSign())) {
                    clearToken(senderInfo);
                    updateSenderInfo(senderInfo, aaid, projectId, appId, isFastApp);
                    deleteTokenFromDb(token, senderInfo, packageWithUserId, 3);
                    return null;
                } else {
                    // A valid record is saved again only when its project id or fast-app flag
                    // differs.
                    if (needsUpdate(senderInfo, projectId, isFastApp)) {
                        updateSenderInfo(senderInfo, aaid, projectId, appId, isFastApp);
                    }
                    return senderInfo;
                }
            }
        }
    }

    /**
     * Gets a list of tokens associated with a package.
     *
     * @param packageName package name
     * @return list of token strings
     */
    public static List<String> getTokensByPackage(String packageName) {
        // In DB mode, every row of the package adds its token, whatever its value. Otherwise, keys
        // are matched by prefix.
        List<String> list = new ArrayList<>();
        List<SenderInfo> selectList;
        int i;
        if (AppContext.getInstance().isDatabaseSupported()) {
            selectList = SenderInfoDao.queryBySenderPackage(packageName);
            if (selectList == null) {
                return list;
            }
            for (i = 0; i < selectList.size(); i++) {
                list.add(selectList.get(i).getToken());
            }
            return list;
        }
        Set<String> tokenStrSet = TokenSpStore.getInstance().getAllKeys();
        if (tokenStrSet == null) {
            return list;
        }
        for (String key : tokenStrSet) {
            if (key.startsWith(packageName + "/")) {
                list.add(TokenSpStore.getInstance().getToken(key));
            }
        }
        return list;
    }

    /**
     * Gets all tokens as a formatted string for a package.
     *
     * @param packageName package name
     * @return formatted token string
     */
    public static String getTokensString(String packageName) {
        if (AppContext.getInstance().isDatabaseSupported()) {
            return buildTokenString(packageName);
        }
        return TokenSpStore.getInstance().getTokenString(packageName);
    }

    /**
     * Builds a formatted token string from database records.
     *
     * @param packageName package name
     * @return formatted token string
     */
    private static String buildTokenString(String packageName) {
        List<SenderInfo> infoList = SenderInfoDao.queryBySenderPackage(packageName);
        if (infoList == null || infoList.size() == 0) {
            return "";
        }
        // Each row gives key:token#, trailing # included; for example, two rows give
        // "k1:t1#k2:t2#". No rows give "".
        StringBuilder sb = new StringBuilder(256);
        for (SenderInfo info : infoList) {
            sb.append(TokenUtils.buildKeyWithSuffix(info.getPackageName(), info.getUserId(), info.getSubjectId())).append(":").append(info.getToken()).append("#");
        }
        return sb.toString();
    }

    /**
     * Gets the token for a specific user and subject identifier.
     *
     * @param pkgWithoutUserId package name without user id
     * @param userId user id
     * @param subjectId subject identifier
     * @return token string
     */
    public static String getToken(String pkgWithoutUserId, int userId, String subjectId) {
        if (AppContext.getInstance().isDatabaseSupported()) {
            SenderInfo senderInfo = SenderInfoDao.querySenderInfo(pkgWithoutUserId, userId, subjectId);
            // Returns "" rather than null when no row exists.
            return senderInfo == null ? "" : senderInfo.getToken();
        }
        return TokenSpStore.getInstance().getToken(PushUtils.appendUserId(pkgWithoutUserId, userId), subjectId);
    }

    /**
     * Clears the token for a package if it exists.
     *
     * @param context application context
     * @param pkgWithUserId package name with user id
     * @param subjectId subject identifier
     */
    public static void clearTokenIfPresent(Context context, String pkgWithUserId, String subjectId) {
        // Backups are removed and the service started only when an unregister key exists.
        if (!TextUtils.isEmpty(UnregisterInfoStore.getInstance().findTokenKey(pkgWithUserId, subjectId))) {
            BackupTokenMigrator.removeOldBackupTokens(pkgWithUserId, subjectId, 0);
            ServiceHelper.startService(context);
        }
    }

    /**
     * Checks if the message token matches the stored token (including backup).
     *
     * @param pushMessage the push message
     * @param rspMessage the response result
     * @param isHideNoti whether the message is still displayed when the token does not match
     * @return true if tokens match or the message is still displayed, false otherwise
     */
    public static boolean checkTokenMatch(PushMessage pushMessage, PushState rspMessage, boolean isHideNoti) {
        int encryptType = EncryptConfig.getInstance().getEncryptType();
        // A non-empty group is used as the stored token. Otherwise the stored token is looked up
        // and kept on the message as its tag.
        String tokenFromSp = pushMessage.getGroup();
        if (TextUtils.isEmpty(tokenFromSp)) {
            tokenFromSp = getToken(pushMessage.getPkgName(), pushMessage.getUserId(), pushMessage.getSubjectId());
            pushMessage.setTag(tokenFromSp);
        }
        // With encrypt type 1, a missing token fails here and a 32-character token passes without
        // comparing.
        if (encryptType == 1) {
            if (TextUtils.isEmpty(tokenFromSp)) {
                return handleNoToken(rspMessage, isHideNoti);
            }
            if (tokenFromSp.length() == 32) {
                return true;
            }
        }
        // The message token must not be null, since equals is called on it.
        String tokenFromMsg = pushMessage.getToken();
        if (tokenFromMsg.equals(tokenFromSp)) {
            return true;
        }
        String tokenFromSpBackup = getTokenBackup(pushMessage.getPkgName(), pushMessage.getUserId(), pushMessage.getSubjectId());
        // If both are empty, the result code is 25 or 5. Otherwise a mismatch with both gives 26
        // when the message is still displayed, or 19.
        if (TextUtils.isEmpty(tokenFromSp) && TextUtils.isEmpty(tokenFromSpBackup)) {
            return handleNoToken(rspMessage, isHideNoti);
        } else if (tokenFromMsg.equals(tokenFromSpBackup)) {
            return true;
        } else {
            if (isHideNoti) {
                PushLogger.forceInfoMessage("token not match but display");
                rspMessage.setResultCode((byte) 26);
                return true;
            }
            PushLogger.errorMessage("token not match");
            rspMessage.setResultCode((byte) 19);
            return false;
        }
    }

    /**
     * Gets the backup token for a specific user and subject identifier.
     *
     * @param pkgWithoutUserId package name without user id
     * @param userId user id
     * @param subjectId subject identifier
     * @return backup token string
     */
    public static String getTokenBackup(String pkgWithoutUserId, int userId, String subjectId) {
        if (AppContext.getInstance().isDatabaseSupported()) {
            SenderInfoBackup senderInfoBackup = SenderInfoDao.querySenderInfoBackup(pkgWithoutUserId, userId, subjectId);
            return senderInfoBackup == null ? "" : senderInfoBackup.getToken();
        }
        return BackupTokenSpStore.getInstance().getToken(PushUtils.appendUserId(pkgWithoutUserId, userId), subjectId);
    }

    /**
     * Retrieves both token and token sign for a specific user and subject identifier.
     *
     * @param pkgWithoutUserId package name without user id
     * @param userId user id
     * @param subjectId subject identifier
     * @return pair of token and token sign
     */
    public static Pair<String, String> getTokenAndSign(String pkgWithoutUserId, int userId, String subjectId) {
        if (AppContext.getInstance().isDatabaseSupported()) {
            SenderInfo senderInfo = SenderInfoDao.querySenderInfo(pkgWithoutUserId, userId, subjectId);
            return senderInfo == null ? Pair.create("", "") : Pair.create(senderInfo.getToken(), senderInfo.getTokenSign());
        } else {
            String pkgWithUserId = PushUtils.appendUserId(pkgWithoutUserId, userId);
            return Pair.create(TokenSpStore.getInstance().getToken(pkgWithUserId, subjectId), TokenSignStore.getInstance().getTokenSign(pkgWithUserId, subjectId));
        }
    }

    /**
     * Deletes a token using its key components.
     *
     * @param pkgWithUserId package name with user id
     * @param subjectId subject identifier
     * @param reason deletion reason
     * @return true if token was deleted, false otherwise
     */
    public static boolean deleteTokenByKey(String pkgWithUserId, String subjectId, int reason) {
        // Returns false without touching any store when no token exists. Otherwise it stores the
        // token under the reason first, then removes the token and sign.
        String tokenFromSp = TokenSpStore.getInstance().getToken(pkgWithUserId, subjectId);
        if (TextUtils.isEmpty(tokenFromSp)) {
            return false;
        }
        String cacheKey = TokenUtils.buildCacheKey(pkgWithUserId, reason, subjectId);
        UnregisterInfoStore.getInstance().saveEncodedToken(tokenFromSp, cacheKey);
        TokenSpStore.getInstance().removeToken(pkgWithUserId, subjectId);
        TokenSignStore.getInstance().removeTokenSign(pkgWithUserId, subjectId);
        return true;
    }

    /**
     * Performs token deregistration by clearing the token data and updating the database.
     *
     * @param pkgWithUserId package name with user id
     * @param subjectId subject identifier
     * @param deregReason deregistration reason
     * @return true if successful, false otherwise
     */
    public static boolean deregisterToken(String pkgWithUserId, String subjectId, int deregReason) {
        String packageName = PushUtils.getPackagePart(pkgWithUserId);
        int userId = PushUtils.getUserIdPart(pkgWithUserId);
        // deregReason is passed as isSubject: 1 selects every subject of the package, and anything
        // else selects only subjectId.
        List<SenderInfo> infoList = SenderInfoDao.querySenderInfoList(packageName, userId, subjectId, deregReason);
        if (infoList.isEmpty()) {
            PushLogger.warn("origin token is null in db, cannot deregister");
            return false;
        } else if (!TokenUtils.saveAndClearTokens(pkgWithUserId, infoList, 1)) {
            return false;
        } else {
            // Rows are written back only after saveAndClearTokens succeeds.
            SenderInfoDao.updateSenderInfoList(infoList);
            return true;
        }
    }

    /**
     * Populates the push message with token from database.
     *
     * @param pushMessage push message to fill
     */
    public static void fillTokenFromDb(PushMessage pushMessage) {
        // Does nothing outside DB mode. No row sets flag 1 and an empty tag; a row sets flag 2 and
        // its token as the tag, even if that token is empty.
        if (AppContext.getInstance().isDatabaseSupported()) {
            SenderInfo info = SenderInfoDao.querySenderInfo(pushMessage.getPkgName(), pushMessage.getUserId(), pushMessage.getSubjectId());
            String token;
            if (info == null) {
                PushLogger.forceDebug("not has token apply record.");
                pushMessage.addFlags(1, 1);
                pushMessage.setTag("");
                return;
            }
            token = info.getToken();
            if (TextUtils.isEmpty(token)) {
                PushLogger.forceInfoMessage("has token apply record, but token is empty");
            }
            pushMessage.setTag(token);
            pushMessage.addFlags(2, 1);
        }
    }

    /**
     * Checks if any valid tokens exist in storage.
     *
     * @return true if tokens exist, false otherwise
     */
    public static boolean hasTokens() {
        if (AppContext.getInstance().isDatabaseSupported()) {
            return SenderInfoDao.countTokenedSenderInfo() > 0;
        }
        return TokenSpStore.getInstance().hasData();
    }

    /**
     * Checks if any tokens exist; unless the push process checks apply, pending unregister
     * or registration data also counts.
     *
     * @return true if any such data exists, false otherwise
     */
    public static boolean hasAnyToken() {
        boolean hasTokens = hasTokens();
        // While the push process is running or in the foreground, only real tokens count.
        if (ProcessUtils.isPushProcessRunning(PushService.getAppContext()) || ProcessUtils.isPushProcessForeground(PushService.getAppContext())) {
            return hasTokens;
        }
        return hasTokens || UnregisterInfoStore.getInstance().hasData() || TokenCacheStore.getInstance().hasData();
    }
}
