/*
 * Data-access helpers for LiveInfo rows keyed by user id, package name and activity id, built on
 * DbUtils. Queries and deletes run formatted SQL strings, and save always inserts a new row.
 */
package unnamed;

import com.huawei.android.pushagent.database.dao.LiveInfo;

import java.util.List;
import java.util.Locale;

public class LiveInfoDao {
    /**
     * Returns at most one row, the one with the highest id for the key. Locale.ENGLISH keeps the
     * %d numbers in ASCII digits.
     */
    public static List<LiveInfo> queryLiveInfo(int userId, String pkgName, int activityId) {
        // Escape quotes so the package name cannot break out of the SQL literal
        String escapedPkgName = pkgName == null ? null : pkgName.replace("'", "''");
        return DbUtils.queryBySql(LiveInfo.class, String.format(Locale.ENGLISH, "select * from LiveInfo where userId = %d and pkgName = '%s' and activityId = %d order by id desc limit 1", userId, escapedPkgName, activityId));
    }

    public static void saveLiveInfo(int userId, String pkgName, int activityId, int version) {
        LiveInfo liveInfo = new LiveInfo();
        liveInfo.setUserId(userId);
        liveInfo.setPkgName(pkgName);
        liveInfo.setActivityId(activityId);
        liveInfo.setVersion(version);
        DbUtils.insert(liveInfo);
    }

    public static void updateLiveInfo(LiveInfo liveInfo) {
        DbUtils.update(liveInfo);
    }

    public static void deleteLiveInfo(int userId, String pkgName, int activityId) {
        // Escape quotes so the package name cannot break out of the SQL literal
        String escapedPkgName = pkgName == null ? null : pkgName.replace("'", "''");
        DbUtils.execSql(String.format(Locale.ENGLISH, "delete from LiveInfo where userId = %d and pkgName = '%s' and activityId = %d", userId, escapedPkgName, activityId));
    }

    /**
     * Clears the whole table, for every user and every package.
     */
    public static void deleteAllLiveInfo() {
        DbUtils.execSql("delete from LiveInfo");
    }
}
