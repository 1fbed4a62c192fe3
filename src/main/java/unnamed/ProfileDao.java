/*
 * Reads and writes Profile rows through DbUtils. countProfiles binds its values to placeholders;
 * every other statement embeds values in single-quoted SQL literals after escape doubles any
 * quote. Login state is kept in the state column: markLoggedIn writes "0" and markLoggedOut writes
 * "-1", both limited to type 1 rows. Deletes and queries match on combinations of package,
 * subject, user, profile id and type, so callers must pass values in the same text form in which
 * they were stored.
 */
package unnamed;

import android.text.TextUtils;

import com.huawei.android.pushagent.database.dao.Profile;

import java.util.List;
import java.util.Locale;

public class ProfileDao {
    /**
     * The values are bound to the ? placeholders, so they are not escaped here. A null subjectId is
     * bound as the text "null", the form the rows hold it in (a bound null would fail the query).
     */
    public static long countProfiles(String userId, String subjectId, String pkgName, String type) {
        // The argument order here is userId, subjectId, pkgName, type, which differs from the
        // delete methods. The array must follow the order of the placeholders in the clause.
        return DbUtils.countRecords(Profile.class.getSimpleName(), " userId=? and subjectId=? and pkgName=? and type=?", new String[] {userId, String.valueOf(subjectId), pkgName, type});
    }

    public static void markLoggedIn(String userId, String openID) {
        // Only the user id is checked here. ProfileManager.loginInDb already rejects an empty
        // openID before calling.
        if(TextUtils.isEmpty(userId)) {
            return;
        } else {
            // Example: userId "o'k" is written as 'o''k' in the statement, so the quote stays part
            // of the value instead of ending the literal.
            DbUtils.updateBySql(String.format(Locale.ENGLISH, "update Profile set state = '%s' where type = 1 and userId = '%s' and hmsOpenId = '%s'", "0", escape(userId), escape(openID)));
            return;
        }
    }

    public static void markLoggedOut(String userId) {
        // Matches every type 1 row of the user whatever its hmsOpenId, so one logout resets the
        // state set by any earlier login.
        DbUtils.updateBySql(String.format(Locale.ENGLISH, "update Profile set state = '%s' where type = 1 and userId = '%s'", "-1", escape(userId)));
    }

    public static void deleteProfile(String pkgName, String subjectId, String userId, String profileId) {
        DbUtils.execSql(String.format(Locale.ENGLISH, "DELETE FROM Profile where pkgName = \'%s\' and subjectId = \'%s\' and userId = \'%s\' and profileId = \'%s\'", escape(pkgName), escape(subjectId), escape(userId), escape(profileId)));
    }

    public static void deleteTypeOneProfiles(String pkgName, String subjectId, String userId) {
        // Deletes type 1 rows only. ProfileManager calls it before inserting a new type 1 profile,
        // so the new one replaces the earlier ones for that package, subject and user.
        DbUtils.execSql(String.format(Locale.ENGLISH, "DELETE FROM Profile where pkgName = \'%s\' and subjectId = \'%s\' and userId = \'%s\' and type = 1", escape(pkgName), escape(subjectId), escape(userId)));
    }

    public static void deleteProfilesOfUser(String pkgName, String subjectId, String userId) {
        DbUtils.execSql(String.format(Locale.ENGLISH, "DELETE FROM Profile where pkgName = \'%s\' and subjectId = \'%s\' and userId = \'%s\'", escape(pkgName), escape(subjectId), escape(userId)));
    }

    public static void deleteByPkgAndUser(String pkgName, String userId) {
        DbUtils.execSql(String.format(Locale.ENGLISH, "DELETE FROM Profile where pkgName = \'%s\' and userId = \'%s\'", escape(pkgName), escape(userId)));
    }

    public static void insertProfile(Profile profile) {
        DbUtils.insert(profile);
    }

    public static void insertProfiles(List<Profile> profileList) {
        // profileList must be non-null. An empty list is logged and never reaches
        // DbUtils.insertList.
        if(profileList.size() == 0) {
            PushLogger.forceInfoMessage("profileList is empty.");
        } else {
            DbUtils.insertList(profileList);
        }
    }

    public static List<Profile> queryProfiles(String pkgName, String userId, String subjectId, String profileId) {
        return DbUtils.queryBySql(Profile.class, String.format(Locale.ENGLISH, "select * from Profile where pkgName = \'%s\' and userId = \'%s\' and subjectId = \'%s\' and profileId = \'%s\'", escape(pkgName), escape(userId), escape(subjectId), escape(profileId)));
    }

    public static List<Profile> queryProfilesByType(String type, String pkgName, String subjectId, String userId) {
        return DbUtils.queryBySql(Profile.class, String.format(Locale.ENGLISH, "select * from Profile where type = \'%s\' and pkgName = \'%s\' and subjectId = \'%s\' and userId = \'%s\'", escape(type), escape(pkgName), escape(subjectId), escape(userId)));
    }

    // Doubles single quotes so a value can be embedded in a quoted SQL literal.
    private static String escape(String value) {
        // A null value stays null, and String.format then renders it as the text null inside the
        // quotes.
        return value == null ? null : value.replace("'", "''");
    }
}
