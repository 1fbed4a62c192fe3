package unnamed;

import android.text.TextUtils;

import com.huawei.android.pushagent.database.dao.WiseTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Decides whether a task's message may be shown again, from its expiry, its total limit
 * (maxTimes) and its frequency (at most times shows in each period of days counted from
 * createTime). The shows are kept in the task's triggerInfo as {"shows":[seconds, ...]}.
 */
public abstract class TaskValidator {
    private static final long DAY_SECONDS = 24L * 3600L;

    /**
     * Expiry is in ms, createTime and the recorded shows in seconds. days or times of 0 (a
     * frequency without that key) sets no per-period limit.
     */
    public static boolean canTrigger(WiseTask task) {
        long nowMs = System.currentTimeMillis();
        if (task.getExpiredTime() <= nowMs) {
            PushLogger.forceInfoMessage("task expired, not trigger " + task.getTaskId());
            return false;
        }
        JSONArray shows = readShows(task.getTriggerInfo());
        if (shows.length() >= task.getMaxTimes()) {
            PushLogger.forceInfoMessage("task reached max times " + task.getMaxTimes());
            return false;
        }
        if (task.getDays() > 0 && task.getTimes() > 0) {
            long period = task.getDays() * DAY_SECONDS;
            long periodStart = task.getCreateTime()
                    + Math.floorDiv(nowMs / 1000L - task.getCreateTime(), period) * period;
            int showsInPeriod = 0;
            for (int i = 0; i < shows.length(); i++) {
                if (shows.optLong(i) >= periodStart) {
                    showsInPeriod++;
                }
            }
            if (showsInPeriod >= task.getTimes()) {
                PushLogger.forceInfoMessage("task reached times " + task.getTimes() + " in " + task.getDays() + " days");
                return false;
            }
        }
        return true;
    }

    /**
     * An empty previous value is the call made when the task is created: it gives a record with
     * no shows. Any other call records one show now. createTimeSec and expiredTimeSec are not
     * needed by the record, which canTrigger reads together with the task's own times.
     */
    public static String buildTriggerInfo(long createTimeSec, long expiredTimeSec, String prevTriggerInfo) {
        JSONArray shows = readShows(prevTriggerInfo);
        if (!TextUtils.isEmpty(prevTriggerInfo)) {
            shows.put(System.currentTimeMillis() / 1000L);
        }
        JSONObject info = new JSONObject();
        try {
            info.put("shows", shows);
        } catch (JSONException e) {
            PushLogger.errorMessage("build trigger info failed");
        }
        return info.toString();
    }

    // An empty or malformed record reads as no shows.
    private static JSONArray readShows(String triggerInfo) {
        if (!TextUtils.isEmpty(triggerInfo)) {
            try {
                JSONArray shows = new JSONObject(triggerInfo).optJSONArray("shows");
                if (shows != null) {
                    return shows;
                }
            } catch (JSONException e) {
                PushLogger.errorMessage("trigger info is invalid");
            }
        }
        return new JSONArray();
    }
}
