/*
 * Answers notification queries from a Bundle, using the package's NotificationCtrl row: either
 * which channel type a notification gets (type 1) or whether a live event is allowed (type 2). A
 * missing or never-configured row gets a default answer, and a stale row triggers a throttled
 * broadcast through NotificationCtrlManager asking for new config. Channel answers fall through
 * category, then style, then a daily message quota that is counted and saved on the row.
 * checkAndCountMsg keeps the same daily counter for other callers. queryTimeMap is the only shared
 * mutable state and holds the time each package's config was last requested.
 */
package unnamed;

import android.content.Context;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.ArrayMap;

import com.huawei.android.pushagent.PushService;
import com.huawei.android.pushagent.database.dao.NotificationCtrl;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotificationRightChecker {
    private static final int LIVE_EVENT_ALL = 0;

    private static final int LIVE_EVENT_INVALID = 1;

    private static final long QUERY_TIMEOUT = 10000L;

    private static final int FREQ_CTRL_DEFAULT = -1;

    private static final int ERROR_OVER_QUOTA = 1;

    private static final int ERROR_INVALID_TYPE = 2;

    private static final int ERROR_PKG_EMPTY = 1;

    private static final int ERROR_EXTRAS_NULL = 1;

    private static final int QUERY_TYPE_CHANNEL = 1;

    private static final int QUERY_TYPE_RIGHT = 2;

    private static final long MILLISECONDS_OF_DAY = 86400000L;

    /**
     * Maps a package name to the time its config was last requested; entries older than
     * QUERY_TIMEOUT are pruned on each check in queryAppConfigIfStale.
     */
    private static Map<String, Long> queryTimeMap = new ArrayMap<>();

    private static boolean isExpiredQueryTime(long currentTime, Map.Entry<String, Long> entry) {
        return entry.getValue() + QUERY_TIMEOUT < currentTime;
    }

    private static Bundle buildResult(int code, String message) {
        Bundle result = new Bundle();
        result.putInt("code", code);
        result.putString("message", message);
        PushLogger.info(message);
        return result;
    }

    /**
     * forceRemoveChannelType strips channelType from data, and forceCheckQuota then also sets
     * isCheck to false. data is attached only if it still holds entries. Once channelType is
     * stripped, the logged category reads 0 because getInt falls back to 0.
     */
    private static Bundle buildChannelResult(int code, String message, Bundle data, boolean forceRemoveChannelType, boolean forceCheckQuota) {
        Bundle result = new Bundle();
        result.putInt("code", code);
        result.putString("message", message);

        if (forceRemoveChannelType) {
            data.remove("channelType");
            if (forceCheckQuota) {
                data.putBoolean("isCheck", false);
            }
        }

        if (data.size() > 0) {
            result.putBundle("data", data);
        }

        PushLogger.forceInfoMessage(message + ", category is " + data.getInt("channelType"));
        return result;
    }

    /**
     * A known category whose bit is set in the row's category mask gives channelType 3; any other
     * non-empty category falls back to 1. For example, "email" maps to bit 11, so a mask with bit
     * 11 set yields 3. Next, a positive style whose bit is set in the row's style mask returns at
     * once, and it carries channelType only if a category was given. Everything else gets
     * channelType 1 and goes through the quota check.
     */
    private static Bundle resolveChannelType(Bundle bundle, NotificationCtrl dbItem) {
        Bundle data = new Bundle();
        // Bit 0 of msgCtrl, or the package being listed as a msg-control app, makes the channel
        // results below drop channelType.
        boolean forceRemoveChannelType = BitUtil.isBitSet(dbItem.getMsgCtrl(), 0) || PushConfig.getInstance().isMsgCtrlApp(dbItem.getPkgName());

        int channelType = 0;
        String category = bundle.getString("category");
        if (!TextUtils.isEmpty(category)) {
            channelType = categoryToType(category);
            if (channelType > -1 && BitUtil.isBitSet(dbItem.getCategory(), channelType)) {
                data.putInt("channelType", 3);
                return buildChannelResult(0,
                        "subcategory " + category, data, forceRemoveChannelType, dbItem.getQuota() == FREQ_CTRL_DEFAULT);
            } else {
                channelType = 1;
            }
        }

        int style = bundle.getInt("style");
        if (style > 0 && BitUtil.isBitSet(dbItem.getStyle(), style)) {
            if (channelType != 0) {
                data.putInt("channelType", channelType);
                return buildChannelResult(0,
                        "style " + style, data, forceRemoveChannelType, dbItem.getQuota() == FREQ_CTRL_DEFAULT);
            }

            return buildResult(0, "style " + style);
        }

        data.putInt("channelType", 1);
        return checkQuota(bundle, dbItem, data, forceRemoveChannelType);
    }

    /**
     * A quota of -1 means no limit. Counting happens only when the current user is 0, the
     * request's userId is 0 or -1, switch 12 is on and ADB is off; every other case passes without
     * touching the counter. A missing userId defaults to the current user, which is already known
     * to be 0 when that test runs.
     */
    private static Bundle checkQuota(Bundle bundle, NotificationCtrl dbItem, Bundle data, boolean forceRemoveChannelType) {
        if (dbItem.getQuota() == FREQ_CTRL_DEFAULT) {
            return buildChannelResult(0, "no limit", data, forceRemoveChannelType, true);
        }

        int userIdInner = UserIdUtils.getCurrentUserId();
        int userId = bundle.getInt("userId", userIdInner);
        if (userIdInner != 0 || (userId != 0 && userId != -1)) {
            return buildChannelResult(0, "userId " + userId, data, forceRemoveChannelType, false);
        }

        if (!PushConfig.isSwitchOn(12)) {
            return buildChannelResult(0, "switch off", data, forceRemoveChannelType, false);
        }

        Context ctx = PushService.getAppContext();
        if (Settings.Secure.getInt(ctx.getContentResolver(), Settings.Secure.ADB_ENABLED, 0) > 0) {
            return buildChannelResult(0, "adb enabled", data, forceRemoveChannelType, false);
        }

        // keep counting only inside the day before the stored expire time, otherwise start again
        int msgCnt = 1;
        long curTime = System.currentTimeMillis();
        long expireTime = dbItem.getExpireTime();
        // Example: with expireTime 200,000,000, a call at 150,000,000 adds one to the stored
        // count, while a call at 90,000,000 or at 200,000,000 restarts the count at 1.
        if (curTime >= expireTime - MILLISECONDS_OF_DAY && curTime < expireTime) {
            msgCnt = dbItem.getMsgCnt() + 1;
        }

        // The count is saved before the comparison, so a request is stored even when it is then
        // rejected as over the limit.
        dbItem.setExpireTime(TimeUtil.getNextExpireTime());
        dbItem.setMsgCnt(msgCnt);
        NotificationCtrlManager.saveNotificationCtrl(dbItem);

        // The over-limit answer is a plain result with code 1 and no data bundle.
        if (msgCnt > dbItem.getQuota()) {
            return buildResult(ERROR_OVER_QUOTA, "over limit");
        } else {
            return buildChannelResult(0, "within limit", data, forceRemoveChannelType, false);
        }
    }

    /**
     * Returns early without network, when the net type is -1. A package is requested again only if
     * it has no entry, its entry is over 10 seconds old, or the stored time lies in the future.
     * The broadcast runs on AsyncSeqThread while the time is recorded right away. Exceptions from
     * the map work are logged and swallowed.
     */
    private static void queryAppConfigIfStale(String pkg) {
        try {
            if (NetworkStateMonitor.getInstance().getNetType() == -1) {
                PushLogger.forceWarnMessage("no network, cannot query app config");
                return;
            }

            long curTime = System.currentTimeMillis();
            final Long lastQueryTime = queryTimeMap.get(pkg);
            if (lastQueryTime == null || lastQueryTime + QUERY_TIMEOUT < curTime || lastQueryTime > curTime) {
                AsyncSeqThread.post(() -> sendBroadcastForPkg(pkg));
                queryTimeMap.put(pkg, curTime);
            }

            queryTimeMap.entrySet().removeIf(stringLongEntry -> isExpiredQueryTime(curTime, stringLongEntry));
        } catch (Exception err) {
            PushLogger.error("operate map occur exception: ", err);
        }
    }

    /**
     * Maps a category name to a bit index in the row's category mask; unknown names give -1, which
     * resolveChannelType treats as no match.
     */
    private static int categoryToType(String category) {
        switch (category) {
            case "msg":
                return 0;
            case "call":
                return 1;
            case "navigation":
                return 3;
            case "reminder":
                return 5;
            case "service":
                return 8;
            case "email":
                return 11;
            case "alarm":
                return 15;
            case "stopwatch":
                return 16;
            case "progress":
                return 17;
            case "location_sharing":
                return 18;
            default:
                return -1;
        }
    }

    private static void sendBroadcastForPkg(String pkg) {
        NotificationCtrlManager.sendNcExtensionBroadcast(pkg);
    }

    /**
     * Checks run in order: null bundle, empty pkgName, then a type outside 1..2. Each failure
     * returns a plain result, and the first two both use code 1.
     */
    public static Bundle queryNotificationChannel(Bundle bundle) {
        if (bundle == null) {
            return buildResult(ERROR_EXTRAS_NULL, "extras is null");
        }

        String pkg = bundle.getString("pkgName");
        if (TextUtils.isEmpty(pkg)) {
            return buildResult(ERROR_PKG_EMPTY, "pkg is empty");
        }

        int type = bundle.getInt("type");
        if (type < QUERY_TYPE_CHANNEL || type > QUERY_TYPE_RIGHT) {
            return buildResult(ERROR_INVALID_TYPE, "type " + type);
        }

        NotificationCtrl dbItem = NotificationCtrlManager.queryNotificationCtrl(pkg);
        // updateTime 0 marks a placeholder row that updateAppConfig has not filled yet, and a
        // missing row is inserted so the fetched config has a row to update. Channel queries then
        // answer channelType 1. Live queries return code 0 only for packages listed as live-right
        // apps, and 1 otherwise.
        if (dbItem == null || dbItem.getUpdateTime() == 0) {
            if (dbItem == null) {
                NotificationCtrlManager.insertPkgCtrl(pkg);
            }

            queryAppConfigIfStale(pkg);
            if (type == QUERY_TYPE_CHANNEL) {
                Bundle data = new Bundle();
                data.putInt("channelType", 1);
                return buildChannelResult(0,
                        "config not exist", data, PushConfig.getInstance().isMsgCtrlApp(pkg), false);
            } else {
                int code = !PushConfig.getInstance().isLiveRightApp(pkg) ? LIVE_EVENT_INVALID : LIVE_EVENT_ALL;
                LiveNotifyHandler.reportLiveEvent(bundle, 1, "config not exist");
                return buildResult(code, "config not exist");
            }
        }

        long updateTime = dbItem.getUpdateTime();
        long curTime = System.currentTimeMillis();
        // Config older than one day, or stamped in the future, is refreshed in the background
        // while this answer still uses the stored row.
        if (curTime > updateTime + MILLISECONDS_OF_DAY || updateTime > curTime) {
            queryAppConfigIfStale(pkg);
        }

        if (type == QUERY_TYPE_CHANNEL) {
            return resolveChannelType(bundle, dbItem);
        }

        return checkLiveRight(bundle, dbItem);
    }

    private static Bundle checkLiveRight(Bundle bundle, NotificationCtrl dbItem) {
        String liveEvent = bundle.getString("liveEvent");
        if (!isLiveEventEnabled(liveEvent, dbItem.getLiveRight())) {
            LiveNotifyHandler.reportLiveEvent(bundle, 1, "no right");
            return buildResult(1, "no right");
        }

        LiveNotifyHandler.reportLiveEvent(bundle, 0, "");
        return buildResult(0, "success");
    }

    /**
     * rightsJson must hold an enableEvents array, for example {"enableEvents":["ALL"]}; an entry
     * matches if it is ALL or exactly equals the event name. Missing input, a parse error or no
     * match all return false.
     */
    private static boolean isLiveEventEnabled(String liveEvent, String rightsJson) {
        if (TextUtils.isEmpty(liveEvent) || TextUtils.isEmpty(rightsJson)) {
            return false;
        }

        try {
            JSONObject json = new JSONObject(rightsJson);
            JSONArray array = json.getJSONArray("enableEvents");
            for (int i = 0; i < array.length(); i++) {
                String event = array.optString(i);
                if ("ALL".equals(event) || event.equals(liveEvent)) {
                    return true;
                }
            }
        } catch (JSONException err) {
            PushLogger.errorMessage("check live right failed");
        }

        return false;
    }

    /**
     * Returns true only when the message is over limit. False also covers every case that is not
     * counted: a non-main process, a non-system app, a non-zero user, or msgUserId other than 0.
     * limit is stored as the row's quota.
     */
    public static boolean checkAndCountMsg(int msgUserId, String pkg, int limit) {
        if (!ProcessUtils.isMainProcess(PushService.getAppContext())) {
            return false;
        }

        if (!AppContext.getInstance().isDatabaseSupported()) {
            return false;
        }

        int currUserId = UserIdUtils.getCurrentUserId();
        if (currUserId != 0 || msgUserId != 0) {
            return false;
        }
        NotificationCtrl dbItem = NotificationCtrlManager.queryNotificationCtrl(pkg);

        int msgCnt;
        long nextExpireTime = TimeUtil.getNextExpireTime();
        if (dbItem != null) {
            PushLogger.forceDebug("update notification ctrl");
            msgCnt = 1;
            long currentTime = System.currentTimeMillis();
            long expireTime = dbItem.getExpireTime();
            // Same window as in checkQuota: a stored count continues only within the day before
            // its expireTime, and otherwise restarts at 1.
            if (currentTime >= expireTime - MILLISECONDS_OF_DAY && currentTime < expireTime) {
                msgCnt = dbItem.getMsgCnt() + 1;
            }

            dbItem.setQuota(limit);
            dbItem.setExpireTime(nextExpireTime);
            dbItem.setMsgCnt(msgCnt);
            NotificationCtrlManager.saveNotificationCtrl(dbItem);
        } else {
            PushLogger.forceDebug("insert notification ctrl");
            msgCnt = 1;
            // A new row starts at 1 with no quota written, so with limit 0 the first message
            // already reports over limit.
            NotificationCtrlManager.insertNotificationCtrl(pkg, nextExpireTime, 1);
        }
        return msgCnt > limit;
    }

}
