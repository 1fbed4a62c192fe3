/*
 * Stores cached upstream messages in the UpStreamMessage table through DbUtils, keyed by package
 * and user id. Default-group messages are stored with groupKey "push.hcm.upstream", and
 * queryByGroup uses that value to split default from custom groups. insertMessage keeps msgId
 * unique by deleting an existing row first, and the delete methods work by package, by row or by
 * msgId list.
 */
package unnamed;

import com.huawei.android.pushagent.core.support.entity.UpStreamReq;
import com.huawei.android.pushagent.database.dao.UpStreamMessage;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public abstract class UpStreamCache {

    /**
     * Removes every row of the package for that user, in all groups.
     */
    public static void deleteByPkg(String pkgName, int uid) {
        String sql = "pkg = ? and userId = ?";
        boolean result = DbUtils.deleteWhere("UpStreamMessage", sql, new String[]{pkgName, String.valueOf(uid)});
        if (result) {
            PushLogger.forceDebug("delete cache message by pkgName success.");
        } else {
            PushLogger.forceWarnMessage("delete cache message by pkgName failed.");
        }
    }

    public static void deleteMessage(UpStreamMessage cache) {
        DbUtils.delete(cache);
        PushLogger.forceDebug("delete message end.");
    }

    /**
     * Counts rows across all packages of the user; the long count is narrowed to int.
     */
    public static int countCache(int userId) {
        String whereClause = "userId = ?";
        return (int) DbUtils.countRecords("UpStreamMessage", whereClause, new String[]{String.valueOf(userId)});
    }

    public static List<String> listCachedPkgs(int userId) {
        // The distinct packages come back as UpStreamMessage rows, and only getPkg is read from
        // each. The int userId is concatenated into the SQL.
        String sql = "select distinct(pkg) from UpStreamMessage where userId=" + userId;
        List<UpStreamMessage> list = DbUtils.queryBySql(UpStreamMessage.class, sql);
        ArrayList<String> newList = new ArrayList<>(list.size());
        for (UpStreamMessage cache : list) {
            newList.add(cache.getPkg());
        }
        return newList;
    }

    /**
     * Builds n comma-separated '?' marks, e.g. 3 gives "?,?,?". The last comma is deleted, so n
     * must be at least 1, which deleteByMsgIds ensures.
     */
    private static String placeholders(int num) {
        StringBuilder sb = new StringBuilder(64);
        for (int i = 0; i < num; i++) {
            sb.append('?').append(",");
        }
        sb.deleteCharAt(sb.length() - 1);
        return sb.toString();
    }

    public static void deleteMessages(List<UpStreamMessage> needRespList) {
        DbUtils.deleteList(needRespList);
        PushLogger.forceDebug("delete batch message end.");
    }

    /**
     * 根据msgId查询上行消息记录
     *
     * @param msgId 消息id
     */
    public static UpStreamMessage findByMsgId(String msgId) {
        return DbUtils.queryOne(UpStreamMessage.class, " msgId = ?", new String[]{msgId});
    }

    /**
     * true selects rows whose groupKey is "push.hcm.upstream", and false selects all other rows of
     * the package and user. Example: a row with groupKey "g1" is returned only for false.
     */
    public static List<UpStreamMessage> queryByGroup(String pkgName, int userId, boolean isDefaultGroup) {
        String sql;
        String[] values;
        if (isDefaultGroup) {
            sql = " pkg = ? and userId = ? and groupKey = ?";
            values = new String[]{pkgName, String.valueOf(userId), "push.hcm.upstream"};
        } else {
            sql = " pkg = ? and userId = ? and groupKey != ?";
            values = new String[]{pkgName, String.valueOf(userId), "push.hcm.upstream"};
        }
        return DbUtils.queryByWhere(UpStreamMessage.class, sql, values);
    }

    /**
     * The msgId check is global, so a row with the same msgId is replaced even if it belongs to
     * another package or user.
     */
    public static void insertMessage(UpStreamReq upReq, String callbackMsg) {
        // 删除重复msgId
        UpStreamMessage exist = findByMsgId(upReq.getMsgId());
        if (exist != null) {
            deleteMessage(exist);
            PushLogger.forceDebug("create message: msgId is exist ,delete old first,msgId = " + exist.getMsgId());
        }
        UpStreamMessage cache = new UpStreamMessage();
        cache.setMsgId(upReq.getMsgId());
        cache.setPkg(upReq.getPackageName());
        cache.setUserId(upReq.getUserId());
        cache.setData(upReq.getData());
        cache.setMsgType(upReq.getMsgType());
        cache.setTtl(upReq.getTtl());
        cache.setColKey(upReq.getCollapseKey());
        cache.setTransId(callbackMsg);
        cache.setReqReceipt(upReq.getReceiptMode());
        // 没有分组情况，默认为默认分组
        cache.setGroupKey(UpStreamResponses.isDefaultTarget(upReq.getTo()) ? "push.hcm.upstream" : upReq.getTo());
        // remainingTtl and extractExpired measure TTL from this cacheTime.
        cache.setCacheTime(System.currentTimeMillis());
        DbUtils.insert(cache);
    }

    public static void deleteByMsgIds(List<String> msgIds) {
        if (msgIds == null || msgIds.size() == 0) {
            return;
        }

        // Example: two ids give "msgId in (?,?)", bound to the ids in list order.
        String sql = String.format(Locale.ENGLISH, "msgId in (%s)", placeholders(msgIds.size()));
        String[] values = msgIds.toArray(new String[0]);
        boolean result = DbUtils.deleteWhere("UpStreamMessage", sql, values);
        if (result) {
            PushLogger.forceDebug("delete cache message by msgId list success.");
        } else {
            PushLogger.forceWarnMessage("delete cache message by msgId list failed.");
        }
    }
}
