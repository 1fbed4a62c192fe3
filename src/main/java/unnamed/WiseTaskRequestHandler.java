/*
 * Handles a task-request command from the server. A host version below 50000000 is answered with
 * 41, and a disabled feature 1 with 31. Otherwise the data versions are recorded and the task list
 * is parsed into tasks to save and cancelled ids. Tasks already stored are dropped and the
 * remaining count is checked against the limit, answering 38 when full. On success the tasks are
 * saved, the cancelled ids are reported and the alarm is scheduled. JSON errors answer 37.
 */
package unnamed;

import android.content.Context;

import com.huawei.android.pushagent.database.dao.WiseTask;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WiseTaskRequestHandler extends BaseHandler {

    /**
     * Drops from the list, in place, every task whose id is in the list returned by getTaskIds.
     */
    private static void removeExistingTasks(List<WiseTask> tasks) {
        List<String> existingTaskIds = WiseTaskRouter.getTaskIds(tasks);
        if (existingTaskIds.size() == 0) {
            return;
        }
        Iterator<WiseTask> iterator = tasks.iterator();
        while (iterator.hasNext()) {
            WiseTask currentTask = iterator.next();
            if (existingTaskIds.contains(currentTask.getTaskId())) {
                iterator.remove();
            }
        }
    }

    /**
     * Example: 990 pending plus 20 new against a limit of 1000 gives 1010 > 1000, so 38 is
     * returned. A total of exactly 1000 is allowed.
     */
    private int checkTaskCount(int newTaskCount) {
        long existingTaskCount = WiseTaskRouter.countPendingTasks();
        if (existingTaskCount + newTaskCount > getMaxTaskCount()) {
            PushLogger.forceWarnMessage("receive " + newTaskCount + " tasks makes db full");
            return 38;
        }
        return 0;
    }

    private void parseTaskRequest(JSONObject payload) {
        try {
            if (!PushConfig.isFeatureEnabled(1)) {
                WiseTaskManager.sendTaskResponse(31);
                return;
            }
            boolean hasVersionData = false;
            if (payload.has("dataVersion")) {
                hasVersionData = true;
                JSONObject dataVersion = payload.getJSONObject("dataVersion");
                parseVersionSection(dataVersion);
            }

            JSONArray taskList = payload.getJSONArray("taskList");
            // An empty list is answered with 0 at once, after the version section has already been
            // stored.
            if (taskList.length() == 0) {
                PushLogger.forceWarnMessage("Server send empty scene push task");
                WiseTaskManager.sendTaskResponse(0);
                return;
            }

            List<WiseTask> tasksToSave = new ArrayList<>();
            JSONArray cancelledTaskIds = new JSONArray();

            int parseResult = WiseTaskManager.handleTaskChanges(taskList, tasksToSave, cancelledTaskIds, hasVersionData);
            if (parseResult != 0) {
                PushLogger.forceWarnMessage("parse task list failed");
                WiseTaskManager.sendTaskResponse(parseResult);
                return;
            }

            // Known tasks are dropped before counting, so re-sent tasks do not count against the
            // limit.
            removeExistingTasks(tasksToSave);
            parseResult = checkTaskCount(tasksToSave.size());
            if (parseResult != 0) {
                PushLogger.forceWarnMessage("check task count failed");
                WiseTaskManager.sendTaskResponse(parseResult);
                return;
            }
            WiseTaskRouter.saveTasks(tasksToSave);
            // On success no sendTaskResponse is sent; the cancelled ids go out through
            // sendTaskQueryResult instead.
            WiseTaskManager.sendTaskQueryResult(cancelledTaskIds);
            WiseTaskManager.scheduleAwarenessAlarm();
        } catch (JSONException e) {
            PushLogger.errorMessage("task request failed, Exception: " + e);
            WiseTaskManager.sendTaskResponse(37);
        }
    }

    private void parseVersionSection(JSONObject versionObj) {
        try {
            // The server version is stored before "client" is read, so it is kept even when
            // "client" is missing.
            int serverVersion = versionObj.getInt("server");
            AwarenessPrefs.getInstance().setServerDataVersion(serverVersion);
            int clientVersion = versionObj.getInt("client");
            // The versions are synced only when the server echoes the same client version that is
            // stored locally.
            if (clientVersion == AwarenessPrefs.getInstance().getClientDataVersion()) {
                AwarenessPrefs.getInstance().syncDataVersion();
            }

        } catch (JSONException e) {
            PushLogger.errorMessage("parse version section failed, Exception: " + e);
        }
    }

    private int getMaxTaskCount() {
        // Test mode uses a fixed limit of 1000 instead of the configured one.
        return AppContext.getInstance().isTestMode() ? 1000 : PushConfig.getInstance().getWiseTaskLimit();
    }

    @Override
    public void handle(Context ctx, BaseMsg msg) {
        PushLogger.info("wisepush process start");

        if (ctx == null) {
            PushLogger.errorMessage("context == null");
            return;
        }

        long hostVersionCode = PackageHelper.getHostVersionCode();
        // The host version is checked before the message type, so even a non-CmdMsg gets response
        // 41 on an old host.
        if (hostVersionCode < 50000000L) {
            WiseTaskManager.sendTaskResponse(41);
        } else if (!(msg instanceof CmdMsg)) {
            PushLogger.errorMessage("not DecouplePushMessage,quit");
        } else {
            JSONObject payload = ((CmdMsg) msg).getPayload();
            if (payload == null) {
                PushLogger.errorMessage("task request payload is null.");
            } else {
                parseTaskRequest(payload);
            }
        }
    }
}
