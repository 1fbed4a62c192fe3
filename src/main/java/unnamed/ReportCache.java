package unnamed;

import java.lang.ref.WeakReference;

/**
 * The events EventReportReceiver could not send, kept in the "report_cache" preferences as one
 * "###"-joined string, and the pending count sent with the last event of a batch.
 */
public class ReportCache extends PushPreferences {
    private static WeakReference<ReportCache> instanceRef = new WeakReference<>(new ReportCache());

    private ReportCache() {
        super("report_cache");
    }

    public static synchronized ReportCache getInstance() {
        ReportCache current = instanceRef.get();
        if (current == null) {
            current = new ReportCache();
            instanceRef = new WeakReference<>(current);
        }
        return current;
    }

    public int getPendingCount() {
        return getInt("pending_count", 0);
    }

    public void setPendingCount(int count) {
        put("pending_count", count);
    }

    /**
     * Replaces the saved events; "" clears them.
     */
    public void saveEvents(String events) {
        put("events", events);
    }
}
