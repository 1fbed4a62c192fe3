package unnamed;

import android.text.TextUtils;

import com.huawei.android.pushagent.database.dao.SenderInfo;
import com.huawei.android.pushagent.database.dao.SenderInfoBackup;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Reads and writes the SenderInfo and SenderInfoBackup tables, named by their simple class names.
 * Some statements bind parameters; others format values into the SQL, strings through escapeSql
 * and numbers with %d.
 */
public abstract class SenderInfoDao {
    /**
     * Queries all sender information for a specific user from the database.
     *
     * @param userId the user id to query
     * @return list of SenderInfo objects for the specified user
     */
    public static List<SenderInfo> querySenderInfoByUser(int userId) {
        // Locale.ENGLISH keeps the %d digits ASCII whatever the device locale.
        String sql = String.format(
                Locale.ENGLISH,
                "select * from %s where userId=%d",
                SenderInfo.class.getSimpleName(),
                userId
        );
        return DbUtils.queryBySql(SenderInfo.class, sql);
    }

    /**
     * Queries all sender information backup for a specific user from the database.
     *
     * @param userId the user id to query
     * @return list of SenderInfoBackup objects for the specified user
     */
    public static List<SenderInfoBackup> querySenderInfoBackupByUser(int userId) {
        String sql = String.format(
                Locale.ENGLISH,
                "select * from %s where userId=%d",
                SenderInfoBackup.class.getSimpleName(),
                userId
        );
        return DbUtils.queryBySql(SenderInfoBackup.class, sql);
    }

    /**
     * Deletes all sender information for a specific user from the database.
     *
     * @param userId the user id whose sender info should be deleted
     */
    public static void deleteSenderInfoByUser(int userId) {
        String sql = String.format(
                Locale.ENGLISH,
                "delete from %s where userId=%d",
                SenderInfo.class.getSimpleName(),
                userId
        );
        DbUtils.execSql(sql);
    }

    /**
     * Deletes all sender information backup for a specific user from the database.
     *
     * @param userId the user id whose sender info backup should be deleted
     */
    public static void deleteSenderInfoBackupByUser(int userId) {
        String sql = String.format(
                Locale.ENGLISH,
                "delete from %s where userId=%d",
                SenderInfoBackup.class.getSimpleName(),
                userId
        );
        DbUtils.execSql(sql);
    }

    /**
     * Saves sender information to the database.
     *
     * @param info the sender info to save
     */
    public static void saveSenderInfo(SenderInfo info) {
        DbUtils.update(info);
    }

    /**
     * Inserts new sender information into the database.
     *
     * @param packageWithUserId package name with user id appended
     * @param subjectId subject identifier
     * @param aaid alliance application id
     * @param projectId project identifier
     * @param appId application identifier
     * @param isFastApp whether this is a fast app
     */
    public static void insertSenderInfo(String packageWithUserId, String subjectId, String aaid, String projectId, String appId, boolean isFastApp) {
        String packageName = PushUtils.getPackagePart(packageWithUserId);
        int userId = PushUtils.getUserIdPart(packageWithUserId);
        SenderInfo info = new SenderInfo();
        info.setPackageName(packageName);
        info.setSubjectId(subjectId);
        info.setUserId(userId);
        info.setAaid(aaid);
        info.setAppId(appId);
        info.setProjectId(projectId);
        info.setFastAppFlag(TokenUtils.boolToInt(isFastApp));
        DbUtils.insert(info);
    }

    /**
     * Queries sender information by package name.
     *
     * @param packageName the package name to query
     * @return list of SenderInfo objects matching the package name
     */
    public static List<SenderInfo> queryBySenderPackage(String packageName) {
        // Returns the immutable empty list without querying, so callers must not add to it.
        if (TextUtils.isEmpty(packageName)) {
            return Collections.emptyList();
        }
        // Only these four columns are read; other fields of the results stay unset.
        String sql = String.format(
                Locale.ENGLISH,
                "select packageName,subjectId,userId,token from %s where packageName = '%s'",
                SenderInfo.class.getSimpleName(),
                escapeSql(packageName)
        );
        return DbUtils.queryBySql(SenderInfo.class, sql);
    }

    /**
     * Doubles single quotes so the value can be placed inside a quoted SQL literal.
     *
     * @param value the raw value
     * @return the escaped value, or null for null
     */
    private static String escapeSql(String value) {
        // Example: a'b becomes a''b. Only single quotes change.
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * Encrypts a token if the switch mode is 1, otherwise returns the token unchanged.
     *
     * @param token the token to potentially encrypt
     * @return the encrypted or original token
     */
    private static String encryptTokenIfNeeded(String token) {
        // Tokens are encrypted only while switch mode is 1, and the mode is read at each write.
        return EncryptConfig.getInstance().getEncryptType() == 1 ? StringCipher.encryptText(token) : token;
    }

    /**
     * Queries sender information by package name and user id, optionally filtered by subject id.
     *
     * @param packageName package name
     * @param userId user id
     * @param subjectId subject identifier (used when isSubject is not 1)
     * @param isSubject 1 to match every subject of the package, otherwise only the given subject id
     * @return list of SenderInfo objects
     */
    public static List<SenderInfo> querySenderInfoList(String packageName, int userId, String subjectId, int isSubject) {
        String targetSubjectId = StringUtils.nullToEmpty(subjectId);
        String query;
        String[] params;
        // A value of 1 ignores subjectId; the normalized value is bound only in the other case.
        if (isSubject == 1) {
            query = "packageName = ? and userId = ?";
            params = new String[]{packageName, String.valueOf(userId)};
        } else {
            query = "packageName = ? and userId = ? and subjectId = ?";
            params = new String[]{packageName, String.valueOf(userId), targetSubjectId};
        }
        return DbUtils.queryByWhere(SenderInfo.class, query, params);
    }

    /**
     * Queries sender information backup by package name and user id, optionally filtered by subject id.
     *
     * @param packageName package name
     * @param userId user id
     * @param subjectId subject identifier (used when isSubject is not 1)
     * @param isSubject 1 to match every subject of the package, otherwise only the given subject id
     * @return list of SenderInfoBackup objects
     */
    public static List<SenderInfoBackup> querySenderInfoBackupList(String packageName, int userId, String subjectId, int isSubject) {
        String targetSubjectId = StringUtils.nullToEmpty(subjectId);
        String query;
        String[] params;
        // Same rule as in querySenderInfoList.
        if (isSubject == 1) {
            query = "packageName = ? and userId = ?";
            params = new String[]{packageName, String.valueOf(userId)};
        } else {
            query = "packageName = ? and userId = ? and subjectId = ?";
            params = new String[]{packageName, String.valueOf(userId), targetSubjectId};
        }
        return DbUtils.queryByWhere(SenderInfoBackup.class, query, params);
    }

    /**
     * Updates the token and token sign for an existing sender.
     *
     * @param packageWithUserId package name with user id appended
     * @param subjectId subject identifier
     * @param token new token
     * @param tokenSign new token sign
     */
    public static void updateToken(String packageWithUserId, String subjectId, String token, String tokenSign) {
        String packageName = PushUtils.getPackagePart(packageWithUserId);
        int userId = PushUtils.getUserIdPart(packageWithUserId);
        String targetSubjectId = StringUtils.nullToEmpty(subjectId);
        // Only token and tokenSign change. The token is encrypted first and then escaped;
        // tokenSign is only escaped. The row is matched on the normalized subject id.
        String sql = String.format(
                Locale.ENGLISH,
                "update %s set token='%s',tokenSign='%s' where packageName = '%s' and userId = %d and subjectId = '%s'",
                SenderInfo.class.getSimpleName(),
                escapeSql(encryptTokenIfNeeded(token)),
                escapeSql(tokenSign),
                escapeSql(packageName),
                userId,
                escapeSql(targetSubjectId)
        );
        DbUtils.updateBySql(sql);
    }

    /**
     * Queries a single sender information record by package name, user id, and subject id.
     *
     * @param packageName package name
     * @param userId user id
     * @param subjectId subject identifier
     * @return SenderInfo object if found, null otherwise
     */
    public static SenderInfo querySenderInfo(String packageName, int userId, String subjectId) {
        // subjectId is normalized before binding, as in the other lookups.
        return DbUtils.queryOne(
                SenderInfo.class,
                "packageName = ? and userId = ? and subjectId = ?",
                new String[] {packageName, String.valueOf(userId), StringUtils.nullToEmpty(subjectId)}
        );
    }

    /**
     * Queries a single sender information backup record by package name, user id, and subject id.
     *
     * @param packageName package name
     * @param userId user id
     * @param subjectId subject identifier
     * @return SenderInfoBackup object if found, null otherwise
     */
    public static SenderInfoBackup querySenderInfoBackup(String packageName, int userId, String subjectId) {
        return DbUtils.queryOne(
                SenderInfoBackup.class,
                "packageName = ? and userId = ? and subjectId = ?",
                new String[] {packageName, String.valueOf(userId), StringUtils.nullToEmpty(subjectId)}
        );
    }

    /**
     * Queries all sender information from the database.
     *
     * @return list of all SenderInfo objects
     */
    public static List<SenderInfo> querySenderInfoAll() {
        return DbUtils.queryAll(SenderInfo.class);
    }

    /**
     * Counts the number of sender information records that have non-empty tokens.
     *
     * @return count of token-enabled sender info records
     */
    public static long countTokenedSenderInfo() {
        // Cleared tokens are '' and are not counted.
        return DbUtils.countRecords(
                SenderInfo.class.getSimpleName(),
                "token is not null and token != ''",
                null
        );
    }

    /**
     * Backs up all sender information and clears tokens from the database.
     *
     * <p>This method:</p>
     * <ul>
     *   <li>Deletes all existing sender info backup records</li>
     *   <li>Copies all sender info records to the backup table</li>
     *   <li>Clears tokens and token signs from the main sender info table</li>
     * </ul>
     */
    public static void backupAndClearTokens() {
        // Order matters. The backup table is emptied first so the copy adds no duplicates, and
        // rows are copied before tokens are cleared so the backup still holds them. "select *"
        // needs both tables to have the same columns in the same order.
        String[] sqlList = new String[3];
        sqlList[0] = String.format(
                Locale.ENGLISH,
                "delete from %s",
                SenderInfoBackup.class.getSimpleName()
        );
        sqlList[1] = String.format(
                Locale.ENGLISH,
                "insert into %1$s select * from %2$s",
                SenderInfoBackup.class.getSimpleName(),
                SenderInfo.class.getSimpleName()
        );
        sqlList[2] = String.format(
                Locale.ENGLISH,
                "update %s set token='',tokenSign=''",
                SenderInfo.class.getSimpleName()
        );
        DbUtils.execSqlList(sqlList);
    }

    /**
     * Clears tokens from sender information and deletes all backups.
     *
     * <p>This method:</p>
     * <ul>
     *   <li>Clears tokens and token signs from the main sender info table</li>
     *   <li>Deletes all backup records</li>
     * </ul>
     */
    public static void clearTokensAndBackup() {
        // No copy is made, so both the tokens and the backups are gone afterwards.
        String[] sqlList = new String[2];
        sqlList[0] = String.format(
                Locale.ENGLISH,
                "update %s set token='',tokenSign=''",
                SenderInfo.class.getSimpleName()
        );
        sqlList[1] = String.format(
                Locale.ENGLISH,
                "delete from %s",
                SenderInfoBackup.class.getSimpleName()
        );
        DbUtils.execSqlList(sqlList);
    }

    /**
     * Queries all sender information fields except the token sign.
     *
     * <p>This method retrieves all sender info records with only the fields:
     * packageName, subjectId, userId, aaid, projectId, appId, fastAppFlag and token.</p>
     *
     * @return list of SenderInfo objects, empty list if query fails
     */
    public static List<SenderInfo> queryAllSenderInfoFields() {
        // The token sign is not selected. Any exception is logged and gives an empty list.
        try {
            String sql = String.format(
                    Locale.ENGLISH,
                    "select packageName,subjectId,userId,aaid,projectId,appId,fastAppFlag,token from %s",
                    SenderInfo.class.getSimpleName()
            );
            return DbUtils.queryBySql(SenderInfo.class, sql);
        } catch (Exception e) {
            PushLogger.errorMessage("query all sender info from db failed.");
            return Collections.emptyList();
        }
    }

    /**
     * Writes a list of sender information records back to the database.
     *
     * @param infoList list of SenderInfo objects to update
     */
    public static void updateSenderInfoList(List<SenderInfo> infoList) {
        DbUtils.updateList(infoList);
    }

    /**
     * Deletes a list of sender information records from the database.
     *
     * @param infoList list of SenderInfo objects to delete
     */
    public static void deleteSenderInfoList(List<SenderInfo> infoList) {
        DbUtils.deleteList(infoList);
    }

    /**
     * Deletes a list of sender information backup records from the database.
     *
     * @param backupList list of SenderInfoBackup objects to delete
     */
    public static void deleteSenderInfoBackupList(List<SenderInfoBackup> backupList) {
        DbUtils.deleteList(backupList);
    }

    /**
     * Inserts a list of sender information records into the database.
     *
     * @param infoList list of SenderInfo objects to insert
     */
    public static void insertSenderInfoList(List<SenderInfo> infoList) {
        DbUtils.insertList(infoList);
    }

    /**
     * Inserts a list of sender information backup records into the database.
     *
     * @param backupList list of SenderInfoBackup objects to insert
     */
    public static void insertSenderInfoBackupList(List<SenderInfoBackup> backupList) {
        DbUtils.insertList(backupList);
    }
}
