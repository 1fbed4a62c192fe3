package unnamed;

import com.huawei.android.pushagent.database.dao.FormReceipt;

import java.util.List;

/**
 * Form results that could not be sent to the push server, kept in the FormReceipt table until
 * FormMessageHandler.reportFormReceipts sends them or they expire.
 */
public final class FormReceiptDao {
    private FormReceiptDao() {
    }

    public static void saveReceipt(FormReceipt receipt) {
        DbUtils.insert(receipt);
    }

    /**
     * Never null; empty when nothing is stored or the query fails.
     */
    public static List<FormReceipt> queryReceipts() {
        return DbUtils.queryAll(FormReceipt.class);
    }

    public static void deleteReceipts(List<FormReceipt> receipts) {
        DbUtils.deleteList(receipts);
    }

    /**
     * exceedTime is in ms, so rows whose time is before now are removed.
     */
    public static void deleteExpired() {
        DbUtils.deleteWhere(FormReceipt.class.getSimpleName(), "exceedTime < ?",
                new String[]{String.valueOf(System.currentTimeMillis())});
    }
}
