package unnamed;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

/**
 * Pending campaign receipts when the database is not used: key "pkg/subject/user", value the time
 * in ms when the receipt was last recorded. ReceiptChecker removes a key once its receipt is sent.
 */
public class ReceiptSpStore extends PushPreferences {
    private static WeakReference<ReceiptSpStore> instanceRef = new WeakReference<>(new ReceiptSpStore());

    private ReceiptSpStore() {
        super("push_receipt");
    }

    public static synchronized ReceiptSpStore getInstance() {
        ReceiptSpStore current = instanceRef.get();
        if (current == null) {
            current = new ReceiptSpStore();
            instanceRef = new WeakReference<>(current);
        }
        return current;
    }

    public void saveReceiptTime(String key, long timeMillis) {
        put(key, timeMillis);
    }

    /**
     * Entries whose value is not a number are left out.
     */
    public Map<String, Long> getReceipts() {
        Map<String, Long> receipts = new HashMap<>();
        for (Map.Entry<String, ?> entry : getAll().entrySet()) {
            if (entry.getValue() instanceof Number) {
                receipts.put(entry.getKey(), ((Number) entry.getValue()).longValue());
            }
        }
        return receipts;
    }

    public void removeReceipt(String key) {
        removeKey(key);
    }
}
