/*
 * Wraps the Receipt table: inserts receipts, finds or removes them by package, subject and user,
 * refreshes their creation time, and purges those older than the configured expiry. String values
 * are embedded as quoted SQL literals after escape doubles single quotes, while the int user id
 * and long times are written with %d.
 */
package unnamed;

import com.huawei.android.pushagent.database.dao.Receipt;

import java.util.List;
import java.util.Locale;

public abstract class ReceiptDao {
    public static void deleteExpiredReceipts() {
        long currentTime = System.currentTimeMillis();
        // Example: a 30-minute expiry gives 1,800,000 ms, so with the clock at 10,000,000 ms every
        // receipt created before 8,200,000 ms is deleted.
        long timeout = PushConfig.getInstance().getReceiptExpireMinutes() * 60000L;
        currentTime = currentTime - timeout;
        DbUtils.execSql(String.format(Locale.ENGLISH, "DELETE FROM Receipt where createTime < %d", currentTime));
    }

    public static void deleteReceipt(String pkgName, String subjectId, int userId) {
        DbUtils.execSql(String.format(Locale.ENGLISH, "DELETE FROM Receipt where pkgName = \'%s\' and subjectId = \'%s\' and userId = %d", escape(pkgName), escape(subjectId), userId));
    }

    public static void insertReceipt(String pkgName, String subjectId, int userId, long createTime) {
        DbUtils.insert(new Receipt(pkgName, subjectId, userId, createTime));
    }

    public static List<Receipt> queryAllReceipts() {
        // At most 200 rows come back per call, and the query specifies no order.
        return DbUtils.queryBySql(Receipt.class, "select * from Receipt limit 200");
    }

    public static List<Receipt> queryReceipts(String pkgName, String subjectId, int userId) {
        return DbUtils.queryBySql(Receipt.class, String.format(Locale.ENGLISH, "select * from Receipt where pkgName = \'%s\' and subjectId = \'%s\' and userId = %d", escape(pkgName), escape(subjectId), userId));
    }

    public static void updateReceiptTime(String pkgName, String subjectId, int userId, long createTime) {
        DbUtils.updateBySql(String.format(Locale.ENGLISH, "update Receipt set createTime= %d where pkgName = \'%s\' and subjectId = \'%s\' and userId = %d", createTime, escape(pkgName), escape(subjectId), userId));
    }

    // Doubles single quotes so a value can be embedded in a quoted SQL literal.
    private static String escape(String value) {
        return value == null ? null : value.replace("'", "''");
    }
}
