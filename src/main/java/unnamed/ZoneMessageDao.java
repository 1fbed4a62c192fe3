/*
 * Database access for cached zone messages. It reads pages ordered by ascending displayTime, caps
 * the cache at 1000 rows, and deletes one row when making room. It also inserts messages and looks
 * one up by message id, package and user.
 */
package unnamed;

import com.huawei.android.pushagent.database.dao.ZoneMessage;

import java.util.List;

public abstract class ZoneMessageDao {
    static void deleteZoneMessage(ZoneMessage zoneMessage) {
        DbUtils.delete(zoneMessage);
    }

    /**
     * Returns null instead of an empty list when there are no rows.
     */
    public static List<ZoneMessage> queryZoneMessages(int limit) {
        List<ZoneMessage> zoneMessages = DbUtils.queryPage(ZoneMessage.class, "displayTime", " ASC", limit);
        if (zoneMessages == null || zoneMessages.size() == 0) {
            return null;
        }
        return zoneMessages;
    }

    public static boolean isZoneMessageCacheFull() {
        // The cache counts as full at 1000 rows or more.
        if (DbUtils.countRecords(ZoneMessage.class.getSimpleName(), null, null) >= 1000) {
            PushLogger.forceDebug("Cached zone messages exceeds 1000");
            return true;
        }
        return false;
    }

    public static void deleteOldestZoneMessage() {
        // Deletes exactly one row, the first one returned by the unordered "limit 1" subquery.
        DbUtils.updateBySql("DELETE from ZoneMessage where id in(select id from ZoneMessage limit 1)");
    }

    public static void insertZoneMessage(PushMessage message) {
        DbUtils.insert(new ZoneMessage(message));
    }

    static ZoneMessage queryZoneMessage(String msgId, String targetPkg, int targetUserId) {
        // Matches all three values as bound parameters, with the user id passed as text.
        return DbUtils.queryOne(ZoneMessage.class, " msgId = ? and pkgName = ? and userId = ?", new String[]{msgId, targetPkg, String.valueOf(targetUserId)});
    }
}
