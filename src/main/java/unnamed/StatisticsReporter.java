package unnamed;

import android.content.Context;
import android.content.Intent;

import com.huawei.android.pushagent.PushService;
import com.huawei.android.pushagent.database.dao.ReportMessage;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * Records the statistics its callers hand it as ReportMessage rows (time, network type, event id
 * and extra text). EventReportReceiver packs these rows with encodeMessage and uploads them; it
 * deletes the rows it has sent. Nothing else writes ReportMessage.
 */
public final class StatisticsReporter {
    private StatisticsReporter() {
    }

    public static void reportEvent(int eventId) {
        reportEvent(eventId, "");
    }

    /**
     * Writes one row stamped with the current time and the network type of the last connection.
     * A failed insert is logged by DbUtils and the statistic is lost.
     */
    public static void reportEvent(int eventId, String extra) {
        ReportMessage message = new ReportMessage();
        message.setTime(System.currentTimeMillis());
        message.setNetType(AppContext.getInstance().getNetworkType());
        message.setEventId(eventId);
        message.setExtra(extra == null ? "" : extra);
        DbUtils.insert(message);
    }

    /**
     * The result of a client app's request: the package, the result code and the time it took, for
     * example ("com.a", 66, 800000003, 0) gives event 66 with extra "com.a|800000003|0".
     */
    public static void reportResult(String pkgName, int eventId, int resultCode, long costTime) {
        reportEvent(eventId, buildEventInfo(pkgName, resultCode, costTime));
    }

    /**
     * The extra holds the info and the exception's class name, and with withMessage also its
     * message.
     */
    public static void reportException(int eventId, Throwable throwable, boolean withMessage, String info) {
        String error = throwable == null ? "" : throwable.getClass().getSimpleName();
        if (withMessage && throwable != null) {
            error = error + ":" + throwable.getMessage();
        }
        reportEvent(eventId, buildEventInfo(info, error));
    }

    /**
     * Joins the values with "|"; null becomes "". For example ("a", 1, 2L) gives "a|1|2".
     */
    public static String buildEventInfo(Object... params) {
        StringBuilder sb = new StringBuilder(64);
        for (int i = 0; i < params.length; i++) {
            if (i > 0) {
                sb.append("|");
            }
            sb.append(params[i] == null ? "" : params[i]);
        }
        return sb.toString();
    }

    /**
     * True while ReportMessage holds rows to upload.
     */
    public static boolean shouldUpload() {
        return DbUtils.countRecords(ReportMessage.class.getSimpleName(), null, null) > 0;
    }

    /**
     * One record, big-endian: time (8 bytes), netType (4), eventId (4), the byte length of the
     * extra (4) and the extra in UTF-8.
     */
    public static byte[] encodeMessage(long time, int netType, int eventId, String extra) {
        byte[] extraBytes = (extra == null ? "" : extra).getBytes(StandardCharsets.UTF_8);
        ByteBuffer buffer = ByteBuffer.allocate(20 + extraBytes.length);
        buffer.putLong(time).putInt(netType).putInt(eventId).putInt(extraBytes.length).put(extraBytes);
        return buffer.array();
    }

    /**
     * The server's answer to an upload. The sent rows were already deleted when the send
     * succeeded, so the answer is only logged.
     */
    public static void reportUploadResult(boolean isSuccess) {
        PushLogger.info("statistics upload result: " + isSuccess);
    }

    /*
     * reportStartup, onServiceInit and reportScreenOn are the moments the stored statistics are
     * uploaded: at start, on the 20-minute channel check and at screen-on. When rows wait,
     * EventReportReceiver gets an intent without an "events" extra (force mode) on the service's
     * thread; it sends what it can and leaves the rest when the connection is down.
     */
    public static void reportStartup() {
        uploadPending(PushService.getAppContext(), "startup");
    }

    public static void onServiceInit(Context context) {
        uploadPending(context, "channel check");
    }

    public static void reportScreenOn(Context context) {
        uploadPending(context, "screen on");
    }

    private static void uploadPending(Context context, String moment) {
        long count = DbUtils.countRecords(ReportMessage.class.getSimpleName(), null, null);
        PushLogger.info(moment + ": statistics waiting for upload: " + count);
        if (count > 0) {
            AsyncSeqThread.post(() -> new EventReportReceiver().process(context, new Intent()));
        }
    }
}
