/*
 * Handles the broadcast of barrier operation results from the awareness side. Each object in the
 * "BARRIER_INFO" array is matched to a stored task and then handled in one of two ways. A "query"
 * entry is treated as a weather answer and checked against every stored weather task. Any other
 * entry is an add or delete barrier result. All report entries are collected in one shared
 * JSONArray, which is sent once after every entry is handled. Tasks queued for removal are deleted
 * only after that report is sent.
 */
package unnamed;

import android.content.Intent;
import android.text.TextUtils;
import android.util.ArrayMap;

import com.huawei.android.pushagent.PushService;
import com.huawei.android.pushagent.database.dao.WiseTask;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class AwarenessResultProcessor {
    /**
     * Returns true only when both strings are non-empty JSON, the barrier has a "6" range, and the
     * weather has both minTempC and maxTempC. The weather's span must also lie inside the
     * barrier's span. Example: barrier -5..30 with weather 2..25 matches; weather 2..31 fails
     * because 30 < 31. Malformed JSON or a missing "min"/"max" is logged and gives false.
     */
    private static boolean compareWeather(String weatherSource, String barrierSource) {
        if (weatherSource != null && barrierSource != null
                && !weatherSource.isEmpty() && !barrierSource.isEmpty()) {
            try {
                JSONObject barrierJson = new JSONObject(barrierSource);
                JSONObject weatherJson = new JSONObject(weatherSource);
                if (barrierJson.has("6")) {
                    JSONObject temperature = barrierJson.getJSONObject("6");
                    int minTemp = temperature.getInt("min");
                    int maxTemp = temperature.getInt("max");
                    if (weatherJson.has("minTempC") && weatherJson.has("maxTempC")) {
                        int minTempC = weatherJson.getInt("minTempC");
                        int maxTempC = weatherJson.getInt("maxTempC");
                        // This is a containment test with inclusive bounds, not an overlap test.
                        if (minTemp <= minTempC && maxTemp >= maxTempC) {
                            return true;
                        }
                    }
                }
                PushLogger.forceDebug("compareWeather not match");
            } catch (JSONException e) {
                PushLogger.errorMessage("compare Weather failed.");
            }
        }
        return false;
    }

    /**
     * Works like compareWeather, but uses the "7" range and a single uvIndex, with inclusive
     * bounds. The uvIndex is stored as a string and parsed to an int before comparing. Example:
     * range 3..8 with uvIndex "5" gives true, and "9" gives false.
     */
    private static boolean compareUvIndex(String weatherSource, String barrierSource) {
        if (weatherSource != null && barrierSource != null
                && !weatherSource.isEmpty() && !barrierSource.isEmpty()) {
            try {
                JSONObject barrierJson = new JSONObject(barrierSource);
                JSONObject weatherJson = new JSONObject(weatherSource);
                if (barrierJson.has("7")) {
                    JSONObject uvIndexRange = barrierJson.getJSONObject("7");
                    int minUvIndex = uvIndexRange.getInt("min");
                    int maxUvIndex = uvIndexRange.getInt("max");
                    if (weatherJson.has("uvIndex")) {
                        int uvIndex = IntUtils.parseInt(weatherJson.getString("uvIndex"), 0);
                        if (minUvIndex <= uvIndex && maxUvIndex >= uvIndex) {
                            return true;
                        }
                    }
                }
                PushLogger.forceDebug("compareUvindex not match");
            } catch (JSONException e) {
                PushLogger.errorMessage("compareWeather failed.");
            }
        }
        return false;
    }

    /**
     * Result codes 6, 9 and 18 give report code "36", 22 gives "35", and anything else gives an
     * empty string. The caller reads the empty string as "add no report".
     */
    private static String getWeatherTypeCode(PushResult result) {
        byte resultCode = result.getResultCode();
        if (resultCode != 6 && resultCode != 9 && resultCode != 18) {
            if (resultCode != 22) {
                return "";
            }
            return "35";
        }
        return "36";
    }

    /**
     * An error code of zero means success, and nothing is done. For a non-zero code the task is
     * queued in tasksToRemove, and the caller deletes it after the report is sent. The task's
     * package/user key is dropped from AwarenessPrefs. A report is added with "32" for a failed
     * "delete" and "31" for any other operation type.
     */
    private static void handleBarrierResult(int errorCode, String operType, WiseTask task,
            JSONArray reportArray, List<WiseTask> tasksToRemove) {
        if (errorCode != 0) {
            PushLogger.forceWarnMessage(operType + " barrier " + errorCode);
            tasksToRemove.add(task);
            PushLogger.forceDebug("delete db");
            String taskKey = PushUtils.appendUserIdText(task.getPackageName(), String.valueOf(task.getUserId()));
            AwarenessPrefs.getInstance().removeTaskKey(taskKey);
            AwarenessReportBuilder.addTaskReport(task, "delete".equals(operType) ? "32" : "31",
                    reportArray);
        }
    }

    /**
     * Re-reads the collected tasks through queryTasksByMap, then builds and delivers each task's
     * message. Trigger info is recorded for every task, whether or not delivery returned a result.
     */
    private static void sendWeatherTasksToNc(ArrayMap<String, WiseTask> enabledTaskMap,
            JSONArray reportArray) {
        List<WiseTask> enabledWeatherTasks = WiseTaskRouter.queryTasksByMap(enabledTaskMap);
        if (enabledWeatherTasks == null || enabledWeatherTasks.isEmpty()) {
            PushLogger.forceWarnMessage("no weather task to send to NC");
            return;
        }

        for (WiseTask task : enabledWeatherTasks) {
            PushResult pushResult = WiseTaskManager.operateMsg(WiseTaskManager.buildMsg(task));
            // Only a first trigger adds a report, so repeat deliveries of an already triggered
            // task are not reported again.
            if (pushResult != null && task.getTriggered() == 0) {
                String typeCode = getWeatherTypeCode(pushResult);
                if (!TextUtils.isEmpty(typeCode)) {
                    AwarenessReportBuilder.addTaskReport(task, typeCode, reportArray);
                }
            }
            // The expiry is stored in milliseconds and divided by 1000 here to pass seconds.
            WiseTaskRouter.markTriggeredWithInfo(task.getTaskId(),
                    TaskValidator.buildTriggerInfo(task.getCreateTime(), task.getExpiredTime() / 1000L, task.getTriggerInfo()));
        }
    }

    /**
     * A task matches when either its temperature or its UV condition holds, and every match adds
     * report "33". Without location permission, only tasks not yet triggered get "37" and are
     * collected to be marked triggered, so a later response does not report them again. With
     * permission, tasks passing canTrigger go into enabledTaskMap keyed by task id, so a duplicate
     * id keeps the later task.
     */
    private static void filterWeatherTasks(List<WiseTask> weatherTasks, String weatherData,
            JSONArray reportArray, ArrayMap<String, WiseTask> enabledTaskMap) {
        List<String> triggeredTaskIds = new ArrayList<>();
        for (WiseTask task : weatherTasks) {
            String taskWeatherCondition = task.getWeatherContent();
            boolean weatherMatched =
                    compareWeather(weatherData, taskWeatherCondition)
                            || compareUvIndex(weatherData, taskWeatherCondition);
            if (weatherMatched) {
                AwarenessReportBuilder.addTaskReport(task, "33", reportArray);
                boolean hasLocationPermission = WiseTaskManager.checkLocationPermission(task.getPackageName(), true, false);
                if (!hasLocationPermission) {
                    if (task.getTriggered() == 0) {
                        AwarenessReportBuilder.addTaskReport(task, "37", reportArray);
                        triggeredTaskIds.add(task.getTaskId());
                    }

                } else {
                    if (TaskValidator.canTrigger(task)) {
                        enabledTaskMap.put(task.getTaskId(), task);
                    }
                }
            }
        }
        // The IDs are marked in one batch after the loop; an empty list is passed through as well.
        WiseTaskRouter.markTriggered(triggeredTaskIds);
    }

    /**
     * All five fields are required, and a "query" entry also needs "result". A missing field
     * throws, is logged, and skips only this entry, while the other entries still run. Entries
     * whose task is no longer stored are ignored. Every type other than "query", including "add"
     * and "delete", is treated as a barrier result. The errorCode is not consulted for queries.
     */
    private static void processOperationResult(JSONObject operation, JSONArray reportArray,
            List<WiseTask> tasksToRemove) {
        try {
            String operationType = operation.getString("operationType");
            String taskId = operation.getString("taskId");
            String packageName = operation.getString("packageName");
            String userIdStr = operation.getString("userId");
            int errorCode = operation.getInt("errorCode");
            if (PushLogger.isDebugEnabled()) {
                PushLogger.forceDebug("awareness oper result : packageName " + packageName + " userId "
                        + userIdStr + " taskId " + taskId + " errorCode " + errorCode);
            }
            int targetUserId = IntUtils.parseInt(userIdStr, 0);
            WiseTask currentTask = WiseTaskRouter.findTaskByIdAndPackage(taskId, packageName, targetUserId);
            if (currentTask == null) {
                PushLogger.forceWarnMessage("opera task is null " + packageName + " userId "
                        + userIdStr + " taskId " + taskId);
                return;
            }

            if ("query".equals(operationType)) {
                String queryResult = operation.getString("result");
                if (PushLogger.isDebugEnabled()) {
                    PushLogger.forceDebug("awareness operation result :" + queryResult);
                }

                // The query result is matched against all stored weather tasks, not only the task
                // named in this entry.
                queryWeatherResponse(queryResult, reportArray);
            } else {
                handleBarrierResult(errorCode, operationType, currentTask,
                        reportArray, tasksToRemove);
            }
        } catch (JSONException e) {
            PushLogger.errorMessage("process awareness oper result failed");
        }
    }

    private static void queryWeatherResponse(String queryResult, JSONArray reportArray) {
        // Without stored weather tasks the response is dropped and nothing is reported.
        List<WiseTask> weatherTasks = WiseTaskRouter.getWeatherTasks(200);
        if (weatherTasks == null || weatherTasks.isEmpty()) {
            PushLogger.forceWarnMessage("no weather task when query weather response");
            return;
        }

        ArrayMap<String, WiseTask> enabledTaskMap = new ArrayMap<>();
        filterWeatherTasks(weatherTasks, queryResult, reportArray, enabledTaskMap);
        // Sending is skipped when no task matched with permission and passed canTrigger.
        if (!CollectionUtils.isEmpty(enabledTaskMap)) {
            sendWeatherTasksToNc(enabledTaskMap, reportArray);
        }
    }

    /**
     * Entry point for the result broadcast. It returns without work when the intent is null or the
     * checker reports unavailable. If the extra is malformed, or an element is not an object, the
     * catch aborts the whole batch: no report is sent and no queued task is removed. Entries
     * handled before the failure have already had their prefs keys dropped and their messages
     * delivered.
     */
    public static void processAwarenessOperationResult(Intent intent) {
        if (intent == null || !AvailabilityChecker.isAvailable(PushService.getAppContext())) {
            return;
        }
        PushLogger.info("receive awareness task operate result");
        try {
            JSONArray resultArray = new JSONArray(intent.getStringExtra("BARRIER_INFO"));
            JSONArray reportArray = new JSONArray();
            int resultSize = resultArray.length();
            // The capacity is only a size hint; a list entry is added only for failed barrier
            // operations.
            List<WiseTask> tasksToRemove = new ArrayList<>(resultSize);

            for (int i = 0; i < resultSize; i++) {
                JSONObject operation = resultArray.getJSONObject(i);
                processOperationResult(operation, reportArray, tasksToRemove);
            }

            // The report is sent only when at least one entry was added, and it always goes out
            // before the removal.
            if (reportArray.length() != 0) {
                WiseTaskManager.sendBiReport(reportArray.toString());
            }
            WiseTaskRouter.removeTasks(tasksToRemove);
        } catch (JSONException e) {
            PushLogger.errorMessage("get operation result json array failed");
        }
    }
}
