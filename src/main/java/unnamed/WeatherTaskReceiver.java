/*
 * Handles an incoming push action: it asks for a reconnect if the push connection is down, then,
 * at most once per day of month, broadcasts the stored weather tasks to the host package as a
 * query. process checks the feature flag and compares today's day of month with the one saved
 * after the last query. queryAndSendTasks loads the tasks, and sendQueryIntent packs them as a
 * JSON array into the BARRIER_INFO extra and records today's day. That saved day is the only state
 * shared between calls.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;

import com.huawei.android.pushagent.database.dao.WiseTask;

import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WeatherTaskReceiver extends PushActionProcessor {
    /**
     * Each task becomes one query object in the same order, so the array matches the task list one
     * to one.
     */
    private String buildTaskArrayJson(List<WiseTask> tasks) {
        JSONArray array = new JSONArray();
        for (WiseTask task : tasks) {
            array.put(this.taskToJson(task));
        }

        return array.toString();
    }

    private void queryAndSendTasks(Context context) {
        // A null or empty result sends nothing and leaves the saved day unchanged, so a later call
        // on the same day tries again.
        List<WiseTask> tasks = WiseTaskRouter.getWeatherTasks(1);
        if (tasks != null && !tasks.isEmpty()) {
            this.sendQueryIntent(context, tasks);
        }

    }

    private void sendQueryIntent(Context context, List<WiseTask> tasks) {
        PushLogger.forceInfoMessage("start process query weather");
        Intent intent = new Intent("com.huawei.push.action.TASKING_EVENT");
        intent.setPackage(PackageHelper.getHostPackageName(context));
        intent.putExtra("taskType", 1);
        intent.putExtra("BARRIER_INFO", this.buildTaskArrayJson(tasks));
        PushUtils.sendBroadcastToUser(context, intent, UserIdUtils.getCurrentUserId());
        // Remember the day of month of this query so it runs at most once a day
        AwarenessPrefs.getInstance().setWeatherQueryDay(Calendar.getInstance().get(Calendar.DAY_OF_MONTH));
    }

    private JSONObject taskToJson(WiseTask task) {
        // If a put fails, the partly filled object is still added to the array.
        JSONObject object = new JSONObject();

        try {
            object.put("taskId", task.getTaskId());
            object.put("operationType", "query");
            object.put("appId", task.getAppId());
            object.put("packageName", task.getPackageName());
            // userId is sent as a string, unlike the integer held on the task.
            object.put("userId", String.valueOf(task.getUserId()));
            object.put("url", GrsClient.getInstance().getUrl(PushConfig.getInstance().getCountryCode(),
                    String.valueOf(task.getHaStorageId())));
            object.put("content", task.getWeatherContent());
            object.put("region", task.getAgcStorage());
        } catch (JSONException e) {
            PushLogger.errorMessage("construct not processed situational task to json failed");
        }

        return object;
    }

    @Override
    public void process(Context context, Intent intent) {
        if (!ConnectManager.getPushConnection().isConnected()) {
            // The reconnect request does not depend on whether a weather query follows.
            ServiceManager.getInstance().connectPushServer(null);
        }

        if (PushConfig.isFeatureEnabled(1)
                && AwarenessPrefs.getInstance().getWeatherQueryDay() != Calendar.getInstance().get(Calendar.DAY_OF_MONTH)) {
            this.queryAndSendTasks(context);
        }

    }
}
