/*
 * Records which push messages were handled. With database support they go to the HistoryMsgBean
 * table; otherwise HistoryMsgCache keeps them, keyed by message id. Database rows expire two days
 * after insertion and are purged by scheduleExpiredCleanup. existsHistoryMsg checks presence, and
 * queryHistoryMsgs lists unrevoked rows for a notification.
 */
package unnamed;

import com.huawei.android.pushagent.database.dao.HistoryMsgBean;

import java.util.Collections;
import java.util.List;

public class HistoryMsgManager {
    /**
     * Persisting revoked as 1 keeps the row out of later queryHistoryMsgs results.
     */
    public static void markRevoked(HistoryMsgBean record) {
        if (record == null) {
            return;
        }
        record.setRevoked(1);
        DbUtils.update(record);
    }

    public static void saveHistoryMsg(String msgId, HistoryMsgBean.Builder builder) {
        if (AppContext.getInstance().isDatabaseSupported()) {
            HistoryMsgBean bean = new HistoryMsgBean(builder);
            // 48 × 60 × 60 × 1000 = 172,800,000 ms.
            final long TWO_DAYS_MILLIS = 48 * 60 * 60 * 1000L;
            bean.setExpiredTime(System.currentTimeMillis() + TWO_DAYS_MILLIS);
            DbUtils.insert(bean);
        } else {
            HistoryMsgCache.getInstance().add(msgId, false);
        }
    }

    public static List<HistoryMsgBean> queryHistoryMsgs(int notifyId, String pkgName, int userId) {
        if (AppContext.getInstance().isDatabaseSupported()) {
            // Excludes revoked rows and rows whose revokeAction is -1.
            String where = "notifyId = ? and pkgName = ? and userId = ? and revoked = 0 and revokeAction != -1";
            String[] args = new String[]{String.valueOf(notifyId), pkgName, String.valueOf(userId)};
            return DbUtils.queryByWhere(HistoryMsgBean.class, where, args);
        } else {
            return Collections.emptyList();
        }
    }

    public static void scheduleExpiredCleanup() {
        if (!AppContext.getInstance().isDatabaseSupported()) {
            return;
        }
        // Queued on AsyncSeqThread with zero delay, so the purge does not run on the caller's
        // thread.
        AsyncSeqThread.postDelayed(HistoryMsgManager::deleteExpiredMessages, 0L);
    }

    private static void deleteExpiredMessages() {
        long now = System.currentTimeMillis();
        String[] args = new String[]{String.valueOf(now)};
        DbUtils.deleteWhere(HistoryMsgBean.class.getSimpleName(), " expiredTime < ?", args);
    }

    private static HistoryMsgBean findHistoryMsg(String msgId, String pkgName) {
        String where = "mcMsgId = ? and pkgName = ?";
        String[] args = new String[]{msgId, pkgName};
        return DbUtils.queryOne(HistoryMsgBean.class, where, args);
    }

    public static boolean existsHistoryMsg(String mcMsgId, String pkgName) {
        if (AppContext.getInstance().isDatabaseSupported()) {
            return findHistoryMsg(mcMsgId, pkgName) != null;
        } else {
            // The cache fallback ignores pkgName and matches on the message id alone.
            return HistoryMsgCache.getInstance().contains(mcMsgId, false);
        }
    }
}
