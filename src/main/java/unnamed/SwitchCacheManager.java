/*
 * Finds apps whose notification status bits changed, sends them to the push server in batches, and
 * retries when a send fails. reportSwitchStatus needs a live connection. It resends any batch
 * still held; otherwise it refreshes the stored records, from AppSwitchCache values or from live
 * channel queries, and loads the records flagged as changed as the new batch. A sent batch arms a
 * 30-second response alarm, and onReportResult then either deletes or unflags the records, or
 * counts a failure and schedules a retry. Follow-up rounds are requested with the
 * NC_SWITCH_CHANGED intent, and reportPending lets reportOnDownlink restart a round that gave up.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.ArrayMap;
import android.util.Pair;

import com.huawei.android.pushagent.PushService;
import com.huawei.android.pushagent.database.dao.NotificationSwitch;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SwitchCacheManager {
    /**
     * The batch in flight or awaiting retry, at most 25 records; it is null or empty when nothing
     * is pending and is reset by clearChangedCache.
     */
    private List<NotificationSwitch> changedSwitches;

    /**
     * Counts consecutive failures of the current batch; clearChangedCache resets it, so each new
     * batch starts at 0.
     */
    private int failureCount = 0;

    /**
     * Set when a round could not go out (no socket, or too many failures) so that reportOnDownlink
     * starts a new one; it is volatile so writes show up in other threads.
     */
    private volatile boolean reportPending;

    private SwitchCacheManager() {
    }

    /**
     * Passing true (after a success) dispatches the next round at once. Passing false (after a
     * failure) waits until the morning window at night, and otherwise for the configured interval
     * in seconds; for example, 60 becomes 60,000 ms.
     */
    private void scheduleNextReport(boolean offline) {
        long timeDelay = !offline && PushUtils.isNightTime() ? computeRetryDelayMillis() : offline ? 0L : PushConfig.getInstance().getReportRetryInterval() * 1000L;
        dispatchSwitchChanged(timeDelay);
    }

    /**
     * Keeps the first size records as a subList view of the earlier list.
     */
    private void trimChangedList(int size) {
        List list = this.changedSwitches;
        if (list != null && list.size() > size) {
            this.changedSwitches = this.changedSwitches.subList(0, size);
        }
    }

    /**
     * Empty tokens add nothing, so a record with no tokens contributes no entries.
     */
    private void putTokenStatus(JSONArray jsonArray, String token, byte status) throws JSONException {
        if (TextUtils.isEmpty(token)) {
            PushLogger.warn("app token is empty");
            return;
        }
        JSONObject obj = new JSONObject();
        obj.put("token", token);
        obj.put("status", status);
        jsonArray.put(obj);
    }

    /**
     * The stored status is parsed as binary (the form SwitchStore writes with
     * Integer.toBinaryString), with 15 passed as the default. The live status is ORed in, so bits
     * can only turn on here. Example: stored 0101 (5) and live 0011 (3) give 7, which differs, so
     * the record is flagged changed and returned as true.
     */
    private boolean refreshSwitchStatus(NotificationSwitch item) {
        String packageName = item.getPackageName();
        int userId = item.getUserId();
        byte status = IntUtils.parseByte(item.getStatus(), 2, (byte) 15);
        byte channelsStatus = (byte) (NotificationChannelUtils.getAppStatus(packageName, userId) | status);
        if (channelsStatus == status) {
            return false;
        }
        item.setStatus(channelsStatus);
        item.setChanged(true);
        PushLogger.info(SharedStringBuilder.getSharedBuilder().append(packageName).append(" switch status from ").append(status).append(" to ").append(channelsStatus).toString());
        return true;
    }

    /**
     * Uses the cached 2-bit states from AppSwitchCache instead of querying every channel. The
     * app-wide state sits at the bit offset for pseudo-priority 10000: 1 counts as on, 0 as
     * unknown so the system is asked, and any other value as off.
     */
    private boolean refreshCachedSwitch(NotificationSwitch item, int cachedValue) {
        int offset = NotificationStateRecorder.priorityToBit(10000);
        int state = BitUtil.getBits(cachedValue, offset, offset + 1);
        boolean totalSwitchOn = state == 1;
        if (state == 0) {
            PushLogger.info("app's total switch state is unknown, need search state from system");
            totalSwitchOn = NotificationChannelUtils.isSystemSwitchOn(item.getPackageName(), item.getUserId());
        }
        boolean enabled = !AppSwitchManager.getInstance().isPackageSwitchOn(item.getPackageName(), item.getUserId());
        // Channel bits are computed only when both the app-wide switch and the in-app switch are
        // on; otherwise the result is 0.
        byte channelStatus = totalSwitchOn && enabled ? computeAllChannelStatus(item.getPackageName(), item.getUserId(), cachedValue) : 0;
        byte existingStatus = IntUtils.parseByte(item.getStatus(), 2, (byte) 15);
        PushLogger.info(SharedStringBuilder.getSharedBuilder().append(item.getPackageName()).append(" total switch: ").append(totalSwitchOn).append(", In-app switch: ").append(enabled).append(", old status ").append((int) existingStatus).append(", new status ").append((int) channelStatus).append(", userId: ").append(item.getUserId()).toString());
        // As in refreshSwitchStatus, the OR only adds bits, so a record changes only when some new
        // channel bit becomes set.
        byte merged = (byte) (channelStatus | existingStatus);
        if (merged == existingStatus) {
            return false;
        }
        item.setStatus(merged);
        item.setChanged(true);
        return true;
    }

    /**
     * Longer prefixes are tested first, because every level id starts with the base id and would
     * otherwise match priority 0. The substring offsets 35, 32, 33 and 28 equal the prefix
     * lengths, so the suffix is exactly what buildChannelId appended. Ids without the base prefix
     * give (-1, "").
     */
    private Pair<Integer, String> parseChannelPriority(String channelId) {
        boolean hasPrefix = channelId.startsWith("com.huawei.android.pushagent");
        int index = -1;
        if (!hasPrefix) {
            return Pair.create(-1, "");
        }
        String suffix;
        if (channelId.startsWith("com.huawei.android.pushagent.strong")) {
            suffix = StringUtils.safeSubstring(channelId, 35);
            index = 3;
        } else if (channelId.startsWith("com.huawei.android.pushagent.low")) {
            suffix = StringUtils.safeSubstring(channelId, 32);
            index = 2;
        } else if (channelId.startsWith("com.huawei.android.pushagent.high")) {
            suffix = StringUtils.safeSubstring(channelId, 33);
            index = 1;
        } else if (channelId.startsWith("com.huawei.android.pushagent")) {
            suffix = StringUtils.safeSubstring(channelId, 28);
            index = 0;
        } else {
            return Pair.create(-1, "");
        }
        return Pair.create(index, suffix);
    }

    /**
     * A cached state of 1 gives the priority's bit with no system call, 0 asks the system, and any
     * other value counts as closed.
     */
    private byte computeChannelStatus(String packageName, int userId, int cachedValue, int priority) {
        int offset = NotificationStateRecorder.priorityToBit(priority);
        int state = BitUtil.getBits(cachedValue, offset, offset + 1);
        if (state == 1) {
            return NotificationChannelUtils.channelStatusBit(priority);
        }
        // Unknown cached state: ask the system for the channel's current state
        if (state == 0) {
            return NotificationChannelUtils.getChannelStatus(packageName, userId, priority);
        }
        return 0;
    }

    /**
     * The bits are summed rather than ORed. Each call yields either its own distinct bit or 0, so
     * the sum equals the OR; for example, 2 + 1 + 0 + 8 = 11.
     */
    private byte computeAllChannelStatus(String packageName, int userId, int cachedValue) {
        byte result = computeChannelStatus(packageName, userId, cachedValue, 0);
        byte status = (byte) (result + computeChannelStatus(packageName, userId, cachedValue, 1));
        return (byte) ((byte) (status + computeChannelStatus(packageName, userId, cachedValue, 2)) + computeChannelStatus(packageName, userId, cachedValue, 3));
    }

    public static SwitchCacheManager getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * The holder class is initialized on the first getInstance call, and the JVM's class
     * initialization makes that creation thread-safe.
     */
    static class InstanceHolder {
        private static SwitchCacheManager INSTANCE = new SwitchCacheManager();
    }

    /**
     * Returns true after resending a leftover batch, which tells reportSwitchStatus not to build a
     * new one.
     */
    private boolean retryPendingReport() {
        List list = this.changedSwitches;
        if (list != null && !list.isEmpty()) {
            PushLogger.info("exist notification status report task, retry report");
            sendChangedSwitches();
            return true;
        }
        return false;
    }

    /**
     * Queries the live status of every stored record and returns only the records whose bits grew.
     */
    private List<NotificationSwitch> collectAppSwitchChanges() {
        List<NotificationSwitch> all = NotificationSwitchManager.getAllSwitches();
        if (all.isEmpty()) {
            return Collections.emptyList();
        }
        List<NotificationSwitch> changed = new ArrayList<>(all.size());
        for (NotificationSwitch item : all) {
            if (refreshSwitchStatus(item)) {
                changed.add(item);
            }
        }
        return changed;
    }

    /**
     * When no records exist this returns early and leaves AppSwitchCache untouched. Otherwise
     * drainChanges empties the cache and its file, so entries whose record is missing or unchanged
     * are dropped for good.
     */
    private List<NotificationSwitch> collectCachedSwitchChanges() {
        if (NotificationSwitchManager.countSwitches() <= 0L) {
            return Collections.emptyList();
        }
        ArrayMap<String, Object> snapshot = AppSwitchCache.getInstance().drainChanges();
        if (snapshot.isEmpty()) {
            return Collections.emptyList();
        }
        List<NotificationSwitch> changed = new ArrayList<>(snapshot.size());
        for (Map.Entry<String, Object> entry : snapshot.entrySet()) {
            String key = entry.getKey();
            // Keys have the form package/userId, so "a.b/0" looks up package a.b for user 0. A key
            // with no slash, or whose user part does not parse or parses to -1, is skipped.
            String[] parts = key.split("/");
            if (parts.length > 1) {
                int userId = IntUtils.parseInt(parts[1], -1);
                if (userId != -1) {
                    NotificationSwitch item = NotificationSwitchManager.getSwitch(parts[0], userId);
                    if (item != null && refreshCachedSwitch(item, (Integer) entry.getValue())) {
                        changed.add(item);
                    }
                }
            }
        }
        return changed;
    }

    private void sendChangedSwitches() {
        List list = this.changedSwitches;
        if (list == null || list.isEmpty()) {
            PushLogger.warn("cache list empty");
            return;
        }
        UpLinkMsg request = buildSwitchChangedMsg();
        if (request == null) {
            PushLogger.warn("the build uplink msg is null, clear cache");
            clearChangedCache();
            return;
        }
        // An accepted send only arms the response timeout, and the outcome comes later through
        // onReportResult. A rejected send counts as a failure at once.
        if (ConnectManager.getPushConnection().send(request)) {
            startResponseTimeout();
        } else {
            PushLogger.error("failed to send changed switch status to push server");
            onReportResult(false);
        }
    }

    /**
     * Sets cmdid -4 in the payload and sub-command -4 on the type 66 message. Returns null when no
     * record had a token, and sendChangedSwitches then drops the batch.
     */
    private UpLinkMsg buildSwitchChangedMsg() {
        try {
            JSONArray switchArray = buildSwitchArray();
            if (switchArray.length() <= 0) {
                return null;
            }
            JSONObject payload = new JSONObject();
            payload.put("cmdid", -4);
            payload.put("data", switchArray);
            UpLinkMsg request = new UpLinkMsg((byte) 66);
            request.setSubCmdId((byte) -4);
            request.setPayload(payload);
            return request;
        } catch (JSONException e) {
            PushLogger.error("build switch changed request msg JSONException");
            return null;
        }
    }

    /**
     * Each record adds up to two entries, one for the primary token and one for the backup token,
     * with the same status. Once 25 entries exist, the batch is cut to the records processed so
     * far. Example: 13 records with two tokens each reach 26 entries at index 12, so 13 records
     * are kept, and records beyond them are left for a later round.
     */
    private JSONArray buildSwitchArray() throws JSONException {
        JSONArray array = new JSONArray();
        int i = 0;
        while (i < this.changedSwitches.size()) {
            NotificationSwitch item = this.changedSwitches.get(i);
            String pkg = item.getPackageName();
            int userId = item.getUserId();
            byte status = IntUtils.parseByte(item.getStatus(), 2, (byte) 15);
            String primaryToken = TokenManager.getToken(pkg, userId, null);
            String backupToken = TokenManager.getTokenBackup(pkg, userId, null);
            putTokenStatus(array, primaryToken, status);
            putTokenStatus(array, backupToken, status);
            if (array.length() >= 25) {
                PushLogger.info("the array length bigger than 25");
                // Keep only the records already put into this request
                trimChangedList(i + 1);
                break;
            }
            i++;
        }
        return array;
    }

    /**
     * 30 seconds later the NC_SWITCH_RSP_TIMEOUT intent fires if it has not been cancelled
     * elsewhere.
     */
    private void startResponseTimeout() {
        Context context = PushService.getAppContext();
        Intent intent = new Intent("com.huawei.push.intent.NC_SWITCH_RSP_TIMEOUT");
        AlarmScheduler.setExactAlarm(context, intent, 30000L);
    }

    /**
     * Records whose status is 15 (all channels open) are deleted. The others are saved with the
     * changed flag cleared. The batch is then cleared and the next round dispatched at once, which
     * picks up any changed records left out by trimming.
     */
    private void onReportSuccess() {
        List list = this.changedSwitches;
        if (list == null || list.isEmpty()) {
            PushLogger.error("received server response but cache list empty.");
            return;
        }
        PushLogger.info("app switch status to server success");
        List<NotificationSwitch> pending = new ArrayList<NotificationSwitch>();
        List<NotificationSwitch> finished = new ArrayList<NotificationSwitch>();
        for (NotificationSwitch item : this.changedSwitches) {
            if (IntUtils.parseByte(item.getStatus(), 2, (byte) 15) == 15) {
                PushLogger.forceDebug("all channel opened, delete this record");
                finished.add(item);
            } else {
                PushLogger.forceDebug("yet some channel closed, update this record");
                item.setChanged(false);
                pending.add(item);
            }
        }
        NotificationSwitchManager.saveSwitches(pending);
        NotificationSwitchManager.deleteSwitches(finished);
        clearChangedCache();
        scheduleNextReport(true);
    }

    /**
     * Allows up to getMaxReportFailures retries. The failure after that reports statistics event
     * 117, drops the batch and sets reportPending. Example with a limit of 3: failures 1 to 3
     * schedule retries, and the 4th gives up.
     */
    private void onReportFailure() {
        this.failureCount++;
        PushLogger.warn("app switch status to server failed, failure count++");
        if (this.failureCount > PushConfig.getInstance().getMaxReportFailures()) {
            StatisticsReporter.reportEvent(117);
            clearChangedCache();
            // This must come after clearChangedCache, which resets the flag to false.
            this.reportPending = true;
            PushLogger.warn("app switch status to server failure count exceed threshold(3)");
            return;
        }
        this.reportPending = false;
        scheduleNextReport(false);
    }

    /**
     * Also resets failureCount and reportPending, so a caller that wants reportPending set must
     * set it afterwards.
     */
    private void clearChangedCache() {
        List list = this.changedSwitches;
        if (list != null) {
            list.clear();
        }
        this.changedSwitches = null;
        this.failureCount = 0;
        this.reportPending = false;
    }

    /**
     * The lenient millisecond field rolls over into minutes, so the target is 06:05 plus up to an
     * hour. Example: a random value of 1,800,000 gives 06:35 today.
     */
    private long computeRetryDelayMillis() {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 6);
        calendar.clear(Calendar.MINUTE);
        calendar.clear(Calendar.SECOND);
        calendar.set(Calendar.MILLISECOND, 300000 + RandomUtils.nextInt(3600000));
        PushLogger.forceDebug("Current time is in [0:00, 06:00). Next retry will be " + calendar.getTime());
        return calendar.getTimeInMillis() - Calendar.getInstance().getTimeInMillis();
    }

    /**
     * Feature 2 in PushConfig controls whether status reports are sent at all.
     */
    private boolean isReportDisabled() {
        if (!PushConfig.isFeatureEnabled(2)) {
            PushLogger.forceDebug("app block status report is disabled.");
            return true;
        }
        return false;
    }

    /**
     * A positive delay goes through an inexact alarm; zero or a negative delay dispatches at once.
     * The intent is limited to this app's own package.
     */
    private void dispatchSwitchChanged(long delay) {
        Context context = PushService.getAppContext();
        Intent intent = new Intent("com.huawei.push.intent.NC_SWITCH_CHANGED");
        intent.setPackage(context.getPackageName());
        if (delay <= 0) {
            PushService.dispatchIntent(intent);
        } else {
            AlarmScheduler.setInexactAlarm(context, intent, delay);
        }
    }

    public void onReportResult(boolean success) {
        if (success) {
            onReportSuccess();
        } else {
            onReportFailure();
        }
    }

    /**
     * With a channel id, only channels this agent created are recorded, under their priority: the
     * id needs the base prefix, a known level, and a suffix that RandomIdUtils holds for the
     * package. With no id, the state is recorded under pseudo-priority 10000. Enabled stores 2 and
     * disabled stores 1, and only a disable schedules a report.
     */
    public void saveChannelSwitch(String packageName, String channelId, int userId, boolean enabled) {
        if (TextUtils.isEmpty(packageName)) {
            PushLogger.error("the input pkg name is empty");
            return;
        }
        if (!TextUtils.isEmpty(channelId)) {
            Pair<Integer, String> channel = parseChannelPriority(channelId);
            if (channel.first == -1 || TextUtils.isEmpty(channel.second)) {
                PushLogger.info("The channel's priority or id not expected, ignore.");
                return;
            }
            if (!RandomIdUtils.getInstance().containsRandomId(packageName, channel.first, channel.second)) {
                PushLogger.warn("The channel's random id not contains in xml file, ignore.");
                return;
            }
            int value = enabled ? 2 : 1;
            NotificationStateRecorder.recordNotificationState(packageName, userId, channel.first, value);
            if (!enabled) {
                scheduleReportIfEnabled();
            }
            return;
        }
        int rootValue = enabled ? 2 : 1;
        NotificationStateRecorder.recordNotificationState(packageName, userId, 10000, rootValue);
        if (!enabled) {
            scheduleReportIfEnabled();
        }
    }

    /**
     * Stores enabled as 1 and disabled as 2 under pseudo-priority 10001. The AppSwitchManager flag
     * is written as !enabled, so a set flag marks the app as off, and it is written only when it
     * disagrees with the new state. Example: enabling an app whose flag is true sets the flag to
     * false and, if reporting is on, dispatches a round in 60 seconds.
     */
    public void saveAppSwitch(String packageName, int userId, boolean enabled) {
        int value = enabled ? 1 : 2;
        NotificationStateRecorder.recordNotificationState(packageName, userId, 10001, value);
        String fullPackage = PushUtils.appendUserId(packageName, userId);
        boolean current = AppSwitchManager.getInstance().isSwitchOn(fullPackage);
        if (current == enabled) {
            AppSwitchManager.getInstance().setAppSwitch(fullPackage, !enabled);
            if (!isReportDisabled() && enabled) {
                dispatchSwitchChanged(60000L);
            }
        }
    }

    /**
     * Random channel ids are kept per package rather than per user, so they are removed only when
     * asked; every per-user item is always removed.
     */
    public void removeSwitchData(String packageName, int userId, boolean removePushId) {
        PushLogger.forceDebug("remove notification switch data");
        NotificationSwitchManager.deleteSwitch(packageName, userId);
        if (removePushId) {
            RandomIdUtils.getInstance().removeRandomIds(packageName);
        }
        AppSwitchManager.getInstance().removeAppSwitch(PushUtils.appendUserId(packageName, userId));
        NotificationStateRecorder.removeNotificationState(packageName, userId);
    }

    /**
     * Only the main process writes. The priority's bit is cleared from the stored status, and a
     * missing record counts as 15. Example: priority 2 (bit 4) on 15 gives (4 ^ 15) & 15 = 11.
     * Nothing is written when the bit was already clear or the priority is not valid.
     */
    public void saveChannelClosed(String packageName, int userId, int priority) {
        Context context = PushService.getAppContext();
        if (!ProcessUtils.isMainProcess(context)) {
            return;
        }
        if (!NotificationStateRecorder.isValidPriority(priority)) {
            return;
        }
        PushLogger.forceDebug("save specified nc channel closed status");
        NotificationSwitch record = NotificationSwitchManager.getSwitch(packageName, userId);
        byte currentStatus = (byte) 15;
        if (record != null) {
            currentStatus = IntUtils.parseByte(record.getStatus(), 2, (byte) 15);
        }
        byte updated = (byte) ((NotificationChannelUtils.channelStatusBit(priority) ^ 15) & currentStatus);
        if (updated == currentStatus) {
            PushLogger.forceDebug("nc channel status not change");
            return;
        }
        NotificationSwitchManager.saveSwitchStatus(packageName, userId, updated);
    }

    /**
     * A round needs the feature flag and at least one token; it runs 60 seconds later through an
     * alarm.
     */
    public void scheduleReportIfEnabled() {
        if (isReportDisabled()) {
            return;
        }
        if (!TokenManager.hasAnyToken()) {
            return;
        }
        dispatchSwitchChanged(60000L);
    }

    /**
     * Acts only after an earlier round gave up or found no socket, and then dispatches a round at
     * once.
     */
    public void reportOnDownlink() {
        if (!this.reportPending) {
            return;
        }
        PushLogger.info("switch status need report follow downlink message");
        dispatchSwitchChanged(0L);
    }

    public void reportSwitchStatus() {
        // With no connection the batch is dropped and reportPending is set, so reporting resumes
        // with the next downlink message.
        if (!ConnectManager.getPushConnection().isConnected()) {
            PushLogger.warn("socket not connected, need report switch status follow downlink msg.");
            clearChangedCache();
            this.reportPending = true;
            return;
        }
        if (retryPendingReport()) {
            return;
        }
        List<NotificationSwitch> freshSwitches;
        // With push base support, changes come from the cached AppSwitchCache states; otherwise
        // every stored record is checked against the live channel state.
        if (PushFeatureFlags.supportsPushBase()) {
            freshSwitches = collectCachedSwitchChanges();
        } else {
            freshSwitches = collectAppSwitchChanges();
        }
        if (!freshSwitches.isEmpty()) {
            NotificationSwitchManager.saveSwitches(freshSwitches);
        }
        // The batch is every record flagged as changed, including those left from earlier rounds,
        // not only the ones just refreshed.
        this.changedSwitches = NotificationSwitchManager.getChangedSwitches();
        List list = this.changedSwitches;
        if (list == null || list.isEmpty()) {
            PushLogger.info("not exist changed switch from close to open");
            clearChangedCache();
            return;
        }
        // Caps the batch at 25 records; buildSwitchArray may cut it further by entry count.
        if (this.changedSwitches.size() > 25) {
            this.changedSwitches = this.changedSwitches.subList(0, 25);
        }
        sendChangedSwitches();
    }

    /**
     * Status 0 clears every channel bit for the app; only the main process writes it.
     */
    public void saveAllChannelsClosed(String packageName, int userId) {
        Context context = PushService.getAppContext();
        if (!ProcessUtils.isMainProcess(context)) {
            return;
        }
        PushLogger.forceDebug("all channel closed status has saved");
        NotificationSwitchManager.saveSwitchStatus(packageName, userId, (byte) 0);
    }
}
