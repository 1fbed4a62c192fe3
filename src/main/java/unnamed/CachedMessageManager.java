/*
 * Keeps data messages for a package and user as TransMessage rows in a database table and later
 * sends them to that package as service intents. saveMessage inserts a new row, or refreshes the
 * body and expiry of a row with the same message id, and drops the message once the package
 * already holds the configured maximum. Deleting and replaying run on AsyncSeqThread. The
 * processingKeys map marks packages whose replay is queued or running, so further replay requests
 * for them are ignored. Every public entry point returns early when the database is not supported,
 * and expiry times are kept in whole seconds.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.huawei.android.pushagent.database.dao.TransMessage;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Caches data messages for apps and delivers them later.
 */
public abstract class CachedMessageManager {
    /**
     * Package names with a replay queued or running. sendCachedMessages adds the entry and
     * processPackage removes it on the async thread, so the map is concurrent. The key has no user
     * id, so a pending replay for one user also blocks requests for the same package from another
     * user until it ends.
     */
    private static final Map<String, Boolean> processingKeys = new ConcurrentHashMap<>(2);

    /**
     * Linear scan that returns the first row whose message id equals msgId, or null when there is
     * none, including when the list is empty.
     */
    private static TransMessage findMessage(List<TransMessage> ts, String msgId) {
        for (TransMessage t : ts) {
            if (t.getMsgId().equals(msgId)) {
                return t;
            }
        }
        return null;
    }

    /**
     * Addresses the intent to the stored package and sends the body as UTF-8 bytes. Success means
     * the first element of the returned pair is non-null, and only then is event 18 reported. A
     * failed send is only logged, and sendUnexpiredMessages still deletes the row afterwards.
     */
    private static void sendCachedMessage(Context ctx, TransMessage msg) {
        Intent intent = new Intent("com.huawei.push.action.MESSAGING_EVENT");
        intent.setPackage(msg.getPkgName());
        intent.putExtra("message_type", "received_message");
        intent.putExtra("message_id", msg.getMsgId());
        intent.putExtra("message_body", msg.getMsgBody().getBytes(StandardCharsets.UTF_8));
        intent.putExtra("device_token", msg.getToken());
        intent.putExtra("subjectId", msg.getSubjectId());
        if (ServiceIntentHelper.startService(ctx, intent, msg.getUserId(), false).first != null) {
            PushLogger.info("send cached app message success. message id:" + msg.getMsgId());
            StatisticsReporter.reportEvent(18, StatisticsReporter.buildEventInfo(msg.getMsgId(), msg.getPkgName(), "received_message"));
        } else {
            PushLogger.error("send cached app message failed. message id:" + msg.getMsgId());
        }
    }

    /**
     * The new expiry is now plus the configured time, converted to seconds. For example, now =
     * 10,000,000 ms and an exceed time of 3,600,000 gives 13,600,000 ms, which is stored as
     * 13,600.
     */
    private static void updateMessageBody(TransMessage msg, String msgBody) {
        long exceedMillis = System.currentTimeMillis() + PushConfig.getInstance().getExceedTime();
        msg.setExceedTime(exceedMillis / 1000);
        msg.setMsgBody(msgBody);
        DbUtils.updateByField("id", msg.getId(), msg);
        PushLogger.info("message is updated success");
    }

    /**
     * Returns before the work runs. An empty package name makes the queued task purge expired rows
     * of every package instead of deleting one package's rows.
     */
    public static void deleteAppMessages(String pkgName, int userId, String subjectId, int operation) {
        if (!AppContext.getInstance().isDatabaseSupported()) {
            return;
        }
        AsyncSeqThread.post(() -> dispatchDelete(pkgName, userId, subjectId, operation));
    }

    /**
     * Operation 1 deletes every row of the package and user whatever their subject. Any other
     * value also matches the subject after StringUtils.nullToEmpty, so only that subject's rows
     * go.
     */
    private static void deleteMessagesForSubject(String pkgName, int userId, String subjectId, int operation) {
        String encodedSubject = StringUtils.nullToEmpty(subjectId);
        String where;
        String[] args;
        if (operation == 1) {
            args = new String[]{pkgName, String.valueOf(userId)};
            where = " pkgName = ? and userId = ?";
        } else {
            args = new String[]{pkgName, String.valueOf(userId), encodedSubject};
            where = "pkgName = ? and userId = ? and subjectId = ?";
        }
        DbUtils.deleteWhere(TransMessage.class.getSimpleName(), where, args);
        if (PushLogger.isDebugEnabled()) {
            PushLogger.forceDebug("delete " + pkgName + " user " + userId + " subjectId " + encodedSubject + " messages");
        }
    }

    /**
     * Runs synchronously, unlike deleteAppMessages. Returns true only when a row with this id,
     * package and user was found and deleted. queryOne yields at most one row, so at most one row
     * is removed.
     */
    public static boolean revokeMessage(String msgId, String pkgName, int userId) {
        if (!AppContext.getInstance().isDatabaseSupported()) {
            return false;
        }
        String where = " msgId = ? and pkgName = ? and userId = ?";
        String[] args = new String[]{msgId, pkgName, String.valueOf(userId)};
        TransMessage transMessage = DbUtils.queryOne(TransMessage.class, where, args);
        if (transMessage != null) {
            DbUtils.delete(transMessage);
            PushLogger.forceInfoMessage("revoke data msg from db success.");
            return true;
        } else {
            return false;
        }
    }

    /**
     * Runs on AsyncSeqThread.
     */
    private static void dispatchDelete(String pkgName, int userId, String subjectId, int operation) {
        if (TextUtils.isEmpty(pkgName)) {
            deleteExceedMessages();
        } else {
            deleteMessagesForSubject(pkgName, userId, subjectId, operation);
        }
    }

    /**
     * Message bodies are stored as JSON text produced by toString.
     */
    public static void saveMessage(PushMessage msg) {
        if (!AppContext.getInstance().isDatabaseSupported()) {
            return;
        }
        String mcMsgId = msg.getMcMsgId();
        List<TransMessage> messages = queryMessages(msg.getPkgName(), msg.getUserId());
        // The cap counts every cached row of the package and user, including one with the same id.
        // With a cap of 3 and three rows, even a refresh of an existing message is dropped.
        if (messages.size() >= PushConfig.getInstance().getMaxCachedMsgCount()) {
            PushLogger.forceWarnMessage("app message " + mcMsgId + " dropped because exist more than max number");
            return;
        }
        TransMessage existing = findMessage(messages, mcMsgId);
        if (existing == null) {
            insertMessage(msg);
        } else {
            String body = msg.getMsgBody().toString();
            updateMessageBody(existing, body);
        }
    }

    /**
     * Both sides are in seconds, and the comparison is strict, so a row whose exceedTime equals
     * the current second survives this pass.
     */
    private static void deleteExceedMessages() {
        long nowSecs = System.currentTimeMillis() / 1000;
        String[] args = new String[]{String.valueOf(nowSecs)};
        DbUtils.deleteWhere(TransMessage.class.getSimpleName(), " exceedTime < ?", args);
        PushLogger.info("delete exceed messages");
    }

    private static List<TransMessage> queryMessages(String pkgName, int userId) {
        String where = " pkgName = ? and userId = ?";
        String[] args = new String[]{pkgName, String.valueOf(userId)};
        return DbUtils.queryByWhere(TransMessage.class, where, args);
    }

    private static void insertMessage(PushMessage msg) {
        String mcMsgId = msg.getMcMsgId();
        TransMessage t = new TransMessage();
        t.setPkgName(msg.getPkgName());
        t.setUserId(msg.getUserId());
        t.setMsgId(mcMsgId);
        t.setMsgBody(msg.getMsgBody().toString());
        t.setToken(msg.getToken());
        t.setSubjectId(msg.getSubjectId());
        long exceedMillis = System.currentTimeMillis() + PushConfig.getInstance().getExceedTime();
        t.setExceedTime(exceedMillis / 1000);
        DbUtils.insert(t);
        PushLogger.info("data message is cached");
    }

    /**
     * Returns at once. A second call for a package already in processingKeys does nothing until
     * the first replay has finished.
     */
    public static void sendCachedMessages(Context ctx, String pkgName, int userId) {
        if (!AppContext.getInstance().isDatabaseSupported()) {
            return;
        }
        if (processingKeys.containsKey(pkgName)) {
            return;
        }
        processingKeys.put(pkgName, true);
        AsyncSeqThread.post(() -> processPackage(ctx, pkgName, userId));
    }

    /**
     * A row is sent only while the current second is below its exceedTime. Expired rows are logged
     * and reported as event 92 instead.
     */
    private static void sendUnexpiredMessages(Context ctx, String pkgName, int userId) {
        List<TransMessage> messages = queryMessages(pkgName, userId);
        if (CollectionUtils.isEmpty(messages)) {
            return;
        }
        long currentSecs = System.currentTimeMillis() / 1000;
        for (TransMessage msg : messages) {
            long exceed = msg.getExceedTime();
            if (currentSecs < exceed) {
                sendCachedMessage(ctx, msg);
            } else {
                PushLogger.forceWarnMessage("this message " + msg.getMsgId() + " is timeout");
                StatisticsReporter.reportEvent(92, msg.getMsgId());
            }
        }
        // Deletes every queried row, whether it was sent, failed or expired, so no message is sent
        // twice.
        deleteMessages(messages);
    }

    /**
     * The key is removed only after all sends and the delete are done, which lets the next request
     * for the package start a new replay.
     */
    private static void processPackage(Context ctx, String pkgName, int userId) {
        sendUnexpiredMessages(ctx, pkgName, userId);
        processingKeys.remove(pkgName);
    }

    private static void deleteMessages(List<TransMessage> messages) {
        DbUtils.deleteList(messages);
    }
}
