/*
 * Stores tasks as JSON strings in three key-value stores keyed by task id: "WiseTask" holds the
 * task fields, "WiseTaskMsg" holds the user id, token and message, and "LocationTrigger" holds a
 * JSON array of barrier id and name pairs for each task. saveTasks splits each task across the
 * first two stores, and most queries read every "WiseTask" entry, rebuild it with parseWiseTask
 * and filter in memory. Removal comes in two forms: deleteTasksById drops the keys from all three
 * stores, while the deleteTasksByType paths keep the task entry, set operType to 1 and isProcessed
 * to 0, and drop its location triggers. A JSON error on one entry is logged and that entry is
 * skipped, so the rest of a batch still runs.
 */
package unnamed;

import android.text.TextUtils;
import android.util.ArrayMap;

import com.huawei.android.pushagent.database.dao.LocationTrigger;
import com.huawei.android.pushagent.database.dao.WiseTask;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WiseTaskSpUtils {
    /**
     * Rewrites each stored task with isProcessed set to 1, one key at a time. An id with no entry
     * reads as "", which fails to parse as a JSON object, so it is logged and skipped rather than
     * created.
     */
    public static void markProcessed(List<String> taskIds) {
        if (taskIds == null || taskIds.size() == 0) {
            return;
        }
        PushPreferences taskPrefs = new PushPreferences("WiseTask");
        for (String taskId : taskIds) {
            String taskString = taskPrefs.getString(taskId, "");
            try {
                JSONObject json = new JSONObject(taskString);
                json.put("isProcessed", 1);
                taskPrefs.put(taskId, json.toString());
            } catch (JSONException ex) {
                PushLogger.forceError("updateProcessedFlag failed,taskid=" + taskId, ex);
            }
        }
    }

    /**
     * Returns, in input order, the ids of the given tasks that already have a non-empty entry in
     * the task store. A task listed twice yields its id twice.
     */
    public static List<String> getExistingTaskIds(List<WiseTask> tasks) {
        if (tasks == null || tasks.size() == 0) {
            return Collections.emptyList();
        }
        List<String> existingTasks = new ArrayList<>(tasks.size());
        PushPreferences taskPrefs = new PushPreferences("WiseTask");

        for (WiseTask task : tasks) {
            String storedTaskString = taskPrefs.getString(task.getTaskId(), "");
            if (!TextUtils.isEmpty(storedTaskString)) {
                existingTasks.add(task.getTaskId());
            }
        }

        return existingTasks;
    }

    /**
     * Scans every stored task and keeps those whose package name and user id both match. An empty
     * package name returns an empty list without reading the store.
     */
    public static List<WiseTask> queryTasksByPackage(String packageName, int userId) {
        if (TextUtils.isEmpty(packageName)) {
            return Collections.emptyList();
        }
        Map<String, ?> all = new PushPreferences("WiseTask").getAll();
        if (all != null && !all.isEmpty()) {
            List<WiseTask> list = new ArrayList<>(all.size());
            for (Map.Entry<String, ?> entry : all.entrySet()) {
                String taskId = entry.getKey();
                // Values are read as strings, the form saveTasks writes.
                String value = (String) entry.getValue();

                try {
                    // A value that is not valid JSON is logged and skipped; the scan goes on with
                    // the next entry.
                    WiseTask wiseTask = parseWiseTask(new JSONObject(value), taskId);
                    if (packageName.equals(wiseTask.getPackageName()) && userId == wiseTask.getUserId()) {
                        list.add(wiseTask);
                    }
                } catch (JSONException ex) {
                    PushLogger.forceError("query failed", ex);
                }
            }

            return list;
        }

        return Collections.emptyList();
    }

    /**
     * Builds both batches in memory first and then writes each store with a single putAll. Within
     * one call, a task id listed twice keeps its last task, because the ArrayMap key is
     * overwritten. Token and message go only to the message store, not to the task store.
     */
    public static void saveTasks(List<WiseTask> tasks) {
        if (tasks == null || tasks.size() == 0) {
            return;
        }
        PushPreferences taskPrefs = new PushPreferences("WiseTask");
        PushPreferences msgPrefs = new PushPreferences("WiseTaskMsg");
        Map<String, Object> uParams = new ArrayMap<>(tasks.size());
        Map<String, Object> msgParams = new ArrayMap<>(tasks.size());
        for (WiseTask task : tasks) {
            JSONObject jsonObject = taskToJson(task);
            uParams.put(task.getTaskId(), jsonObject.toString());
            msgParams.put(task.getTaskId(), taskMsgToJson(task).toString());
        }
        // The task store is written before the message store.
        taskPrefs.putAll(uParams);
        msgPrefs.putAll(msgParams);
        uParams.clear();
        msgParams.clear();
    }

    /**
     * Applies the same deleted mark as removeTasks: operType 1 with isProcessed 0.
     * queryNotProcessedTasks returns such a taskType 1 entry because its operType is 1. Ids with
     * no entry fail to parse and are skipped.
     */
    public static void markNotProcessedDeleted(List<String> taskIds) {
        if (taskIds == null || taskIds.size() == 0) {
            return;
        }
        PushPreferences taskPrefs = new PushPreferences("WiseTask");
        // getAll is only checked for emptiness here: when the store holds nothing, no id is
        // touched.
        Map<String, ?> all = taskPrefs.getAll();
        if (all != null && !all.isEmpty()) {
            for (String taskId : taskIds) {
                String value = taskPrefs.getString(taskId, "");

                try {
                    JSONObject json = new JSONObject(value);
                    json.put("operType", 1);
                    json.put("isProcessed", 0);
                    taskPrefs.put(taskId, json.toString());
                } catch (JSONException ex) {
                    PushLogger.forceError("updateNotProcessedDeleted failed", ex);
                }
            }
        }
    }

    /**
     * Sets triggered to 1 on each stored task and leaves its other fields unchanged. Missing ids
     * are logged and skipped.
     */
    public static void markTriggered(List<String> taskIds) {
        if (taskIds == null || taskIds.size() == 0) {
            return;
        }
        PushPreferences taskPrefs = new PushPreferences("WiseTask");
        for (String taskId : taskIds) {
            String taskString = taskPrefs.getString(taskId, "");
            try {
                JSONObject json = new JSONObject(taskString);
                json.put("triggered", 1);
                taskPrefs.put(taskId, json.toString());
            } catch (JSONException ex) {
                PushLogger.forceError("updateProcessedFlag failed,taskid=" + taskId, ex);
            }
        }
    }

    /**
     * Removes each id from the task, message and trigger stores. Unlike the marking methods, this
     * leaves no entry behind, so no query returns the task afterwards.
     */
    public static void deleteTasksById(List<String> taskIds) {
        if (taskIds == null || taskIds.size() == 0) {
            return;
        }

        PushPreferences taskPrefs = new PushPreferences("WiseTask");
        for (String taskId : taskIds) {
            taskPrefs.removeKey(taskId);
        }

        PushPreferences msgPrefs = new PushPreferences("WiseTaskMsg");
        for (String taskId : taskIds) {
            msgPrefs.removeKey(taskId);
        }

        PushPreferences triggerPrefs = new PushPreferences("LocationTrigger");
        for (String taskId : taskIds) {
            triggerPrefs.removeKey(taskId);
        }
    }

    /**
     * Returns the first array element whose barrierId equals barrierKey. A parse failure returns
     * null.
     */
    public static LocationTrigger queryLocationTrigger(String taskId, String barrierKey) {
        // Both arguments must be non-empty; otherwise the method returns null without reading the
        // store.
        if (!TextUtils.isEmpty(taskId) && !TextUtils.isEmpty(barrierKey)) {
            PushPreferences triggerPrefs = new PushPreferences("LocationTrigger");
            String barrierString = triggerPrefs.getString(taskId, "");
            if (TextUtils.isEmpty(barrierString)) {
                return null;
            }
            try {
                JSONArray jsonArray = new JSONArray(barrierString);

                for (int i = 0; i < jsonArray.length(); ++i) {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    if (barrierKey.equals(jsonObject.optString("barrierId"))) {
                        return parseLocationTrigger(jsonObject, taskId);
                    }
                }
            } catch (JSONException ex) {
                PushLogger.forceError("queryLocationTrigger failed,taskid=" + taskId, ex);
            }
        }

        return null;
    }

    /**
     * Stores the trigger info and sets triggered to 1 in one write. An empty id or info does
     * nothing, and an id with no stored task is logged and skipped.
     */
    public static void updateTriggerInfo(String taskId, String triggerInfo) {
        if (!TextUtils.isEmpty(taskId) && !TextUtils.isEmpty(triggerInfo)) {
            PushPreferences taskPrefs = new PushPreferences("WiseTask");
            String taskString = taskPrefs.getString(taskId, "");
            try {
                JSONObject json = new JSONObject(taskString);
                json.put("triggerInfo", triggerInfo);
                json.put("triggered", 1);
                taskPrefs.put(taskId, json.toString());
            } catch (JSONException ex) {
                PushLogger.forceError("updateProcessedFlag failed,taskid=" + taskId, ex);
            }
        }
    }

    /**
     * Copies the token and message from the message store onto each given task object, looking
     * them up by the map key rather than by the task's own id. The returned list holds the same
     * objects, not copies. A task with no message entry fails to parse and is left out of the
     * result. A field missing from a message entry becomes an empty string.
     */
    public static List<WiseTask> attachEncryptedMsgs(ArrayMap<String, WiseTask> weatherTasks) {
        if (weatherTasks != null && weatherTasks.size() != 0) {
            List<WiseTask> weatherTasks2DB = new ArrayList<>(weatherTasks.size());
            PushPreferences msgPrefs = new PushPreferences("WiseTaskMsg");
            Set<Map.Entry<String, WiseTask>> tasks = weatherTasks.entrySet();
            for (Map.Entry<String, WiseTask> task : tasks) {
                String taskId = task.getKey();
                String msgString = msgPrefs.getString(taskId, "");
                WiseTask weatherTask = task.getValue();

                try {
                    JSONObject json = new JSONObject(msgString);
                    weatherTask.setEncryptedToken(json.optString("token"));
                    weatherTask.setEncryptedMsg(json.optString("msg"));
                    weatherTasks2DB.add(weatherTask);
                } catch (JSONException ex) {
                    PushLogger.forceError("queryWeatherTasks failed", ex);
                }
            }

            return weatherTasks2DB;
        } else {
            return Collections.emptyList();
        }
    }

    /**
     * Walks the whole store and keeps the entries whose key is in the set. The result follows
     * store iteration order, not the set, and ids with no stored entry are simply absent.
     */
    public static List<WiseTask> queryTasksByIds(Set<String> taskIds) {
        if (taskIds != null && taskIds.size() != 0) {
            PushPreferences taskPrefs = new PushPreferences("WiseTask");
            Map<String, ?> all = taskPrefs.getAll();
            if (all != null && !all.isEmpty()) {
                List<WiseTask> weatherTasks = new ArrayList<>(all.size());

                for (Map.Entry<String, ?> entry : all.entrySet()) {
                    String taskId = entry.getKey();
                    if (taskIds.contains(taskId)) {
                        String value = (String) entry.getValue();

                        try {
                            JSONObject json = new JSONObject(value);
                            weatherTasks.add(parseWiseTask(json, taskId));
                        } catch (JSONException ex) {
                            PushLogger.forceError("query failed", ex);
                        }
                    }
                }

                return weatherTasks;
            } else {
                return Collections.emptyList();
            }
        } else {
            return Collections.emptyList();
        }
    }

    /**
     * delType 0 marks the listed tasks by id. delType 1 marks every stored task whose package name
     * appears among the listed tasks, for any user id. delType 2 marks every stored task and
     * clears all triggers; the list is ignored but must still be non-empty. Any other value only
     * logs a warning.
     */
    public static void deleteTasksByType(int delType, List<WiseTask> tasks) {
        if (tasks != null && tasks.size() != 0) {
            PushPreferences taskPrefs = new PushPreferences("WiseTask");
            Map<String, ?> all = taskPrefs.getAll();
            // With an empty task store, no case runs and the trigger store is left as it is.
            if (all != null && !all.isEmpty()) {
                PushPreferences triggerPrefs = new PushPreferences("LocationTrigger");
                switch (delType) {
                    case 0:
                        removeTasks(tasks, taskPrefs, triggerPrefs);
                        break;
                    case 1:
                        List<String> packageNames = new ArrayList<>(tasks.size());
                        for (WiseTask task : tasks) {
                            packageNames.add(task.getPackageName());
                        }
                        markDeletedByPackages(packageNames, taskPrefs, triggerPrefs);
                        packageNames.clear();
                        break;
                    case 2:
                        markAllDeleted(all, taskPrefs, triggerPrefs);
                        break;
                    default:
                        PushLogger.forceWarnMessage("unknown delType");
                }
                all.clear();
            }
        }
    }

    /**
     * Every listed id goes into taskIds, so its triggers are removed even when its task entry is
     * missing or does not parse. Only the entries that parse are re-marked as deleted and pending.
     */
    private static void removeTasks(List<WiseTask> tasks, PushPreferences taskPrefs, PushPreferences triggerPrefs) {
        Map<String, Object> uParams = new ArrayMap<>(tasks.size());
        List<String> taskIds = new ArrayList<>(tasks.size());
        for (WiseTask task : tasks) {
            taskIds.add(task.getTaskId());
            String taskString = taskPrefs.getString(task.getTaskId(), "");
            if (!TextUtils.isEmpty(taskString)) {
                try {
                    JSONObject json = new JSONObject(taskString);
                    json.put("isProcessed", 0);
                    json.put("operType", 1);
                    uParams.put(task.getTaskId(), json.toString());
                } catch (JSONException ex) {
                    PushLogger.forceError("delTaskByTask failed", ex);
                }
            }
        }

        // Updated tasks are written in one batch, and then the triggers of every listed id are
        // removed in one call.
        taskPrefs.putAll(uParams);
        triggerPrefs.removeKeys(taskIds);
        uParams.clear();
        taskIds.clear();
    }

    /**
     * Marks every parseable stored task as deleted and pending in one batch. clearAll empties the
     * trigger store, including triggers whose task entry failed to parse.
     */
    private static void markAllDeleted(Map<String, ?> all, PushPreferences taskPrefs, PushPreferences triggerPrefs) {
        Map<String, Object> uParams = new ArrayMap<>(all.size());

        for (Map.Entry<String, ?> entry : all.entrySet()) {
            String taskId = entry.getKey();
            String value = (String) entry.getValue();

            try {
                JSONObject json = new JSONObject(value);
                json.put("isProcessed", 0);
                json.put("operType", 1);
                uParams.put(taskId, json.toString());
            } catch (JSONException ex) {
                PushLogger.forceError("updateProcessedFlag failed,taskid=" + taskId, ex);
            }
        }

        taskPrefs.putAll(uParams);
        triggerPrefs.clearAll();
        uParams.clear();
    }

    /**
     * Keeps tasks with taskType 1, weatherContent other than "{}" and expiredTime not yet passed.
     * A missing weatherContent reads as "", which is not "{}", so it passes. The limit is checked
     * only after a task is added: with limit 2 the scan stops after the second match. A limit of 0
     * or less never equals the size after an add, so no cap applies.
     */
    public static List<WiseTask> queryValidWeatherTasks(int limit) {
        Map<String, ?> all = (new PushPreferences("WiseTask")).getAll();
        if (all != null && !all.isEmpty()) {
            List<WiseTask> weatherTasks = new ArrayList<>(all.size());

            for (Map.Entry<String, ?> entry : all.entrySet()) {
                String taskId = entry.getKey();
                String value = (String) entry.getValue();

                try {
                    JSONObject json = new JSONObject(value);
                    WiseTask wiseTask = parseWiseTask(json, taskId);
                    if (wiseTask.getTaskType() == 1 && !"{}".equals(wiseTask.getWeatherContent())
                            && wiseTask.getExpiredTime() >= System.currentTimeMillis()) {
                        weatherTasks.add(wiseTask);
                        if (weatherTasks.size() == limit) {
                            break;
                        }
                    }
                } catch (JSONException ex) {
                    PushLogger.forceError("query failed", ex);
                }
            }

            return weatherTasks;
        } else {
            return Collections.emptyList();
        }
    }

    /**
     * getInt throws for a missing or non-numeric key, so entries that lack isProcessed, taskType
     * or a needed operType are logged and skipped. A task is kept when isProcessed is 0 and either
     * taskType is 0, or taskType is 1 and operType is 1 or is 0 with barrierContent other than
     * "{}". For example, taskType 1, operType 0, barrierContent "{}" is left out.
     */
    public static List<WiseTask> queryNotProcessedTasks(int limit) {
        Map<String, ?> all = (new PushPreferences("WiseTask")).getAll();
        if (all != null && !all.isEmpty()) {
            List<WiseTask> list = new ArrayList<>(all.size());

            for (Map.Entry<String, ?> entry : all.entrySet()) {
                String taskId = entry.getKey();
                String value = (String) entry.getValue();

                try {
                    JSONObject json = new JSONObject(value);
                    if (json.getInt("isProcessed") == 0) {
                        if (json.getInt("taskType") == 0) {
                            list.add(parseWiseTask(json, taskId));
                        } else if (1 == json.getInt("taskType") && (1 == json.getInt("operType")
                                || json.getInt("operType") == 0 && !"{}".equals(json.optString("barrierContent")))) {
                            list.add(parseWiseTask(json, taskId));
                        }
                    }
                } catch (JSONException ex) {
                    PushLogger.forceError("queryNotProcessedTasksSp failed", ex);
                }

                // This check runs after every entry, including entries that were not added or
                // failed to parse. With limit 0 the loop ends after the first entry whenever that
                // entry adds nothing.
                if (list.size() == limit) {
                    break;
                }
            }

            return list;
        } else {
            return Collections.emptyList();
        }
    }

    /**
     * Reads every field with an opt getter, so a missing key becomes 0, 0L or "" instead of
     * failing, and this method never throws JSONException. The task id comes from the store key,
     * not from the JSON. taskToJson writes no token or msg, so entries saved by saveTasks get
     * empty strings for both here.
     */
    private static WiseTask parseWiseTask(JSONObject json, String taskId) {
        WiseTask wiseTask = new WiseTask();
        wiseTask.setTaskId(taskId);
        wiseTask.setPackageName(json.optString("packageName"));
        wiseTask.setUserId(json.optInt("userId"));
        wiseTask.setTaskType(json.optInt("taskType"));
        wiseTask.setOperType(json.optInt("operType"));
        wiseTask.setAppId(json.optString("appId"));
        wiseTask.setEncryptedToken(json.optString("token"));
        wiseTask.setMsgType(json.optInt("msgType"));
        wiseTask.setHaStorageId(json.optInt("haStorageId"));
        wiseTask.setAgcStorage(json.optString("agcStorage"));
        wiseTask.setExpiredTime(json.optLong("expiredTime"));
        wiseTask.setEncryptedMsg(json.optString("msg"));
        wiseTask.setAnalyticInfo(json.optString("analyticInfo"));
        wiseTask.setIsProcessed(json.optInt("isProcessed"));
        wiseTask.setMaxTimes(json.optInt("maxTimes"));
        wiseTask.setDays(json.optInt("days"));
        wiseTask.setTimes(json.optInt("times"));
        wiseTask.setBarrierGroupId(json.optString("barrierGroupId"));
        wiseTask.setCreateTime(json.optLong("createTime"));
        wiseTask.setNeedBarrierName(json.optInt("needBarrierName"));
        wiseTask.setExpiredPolicy(json.optInt("expiredPolicy"));
        wiseTask.setBarrierContent(json.optString("barrierContent"));
        wiseTask.setWeatherContent(json.optString("weatherContent"));
        wiseTask.setTriggered(json.optInt("triggered"));
        wiseTask.setTriggerInfo(json.optString("triggerInfo"));
        return wiseTask;
    }

    /**
     * Matches on package name only, so tasks of every user id under a listed package are marked.
     * Matching entries are rewritten with operType 1 and isProcessed 0 in one batch, and their
     * trigger keys are removed together afterwards.
     */
    private static void markDeletedByPackages(List<String> packageNames, PushPreferences taskPrefs, PushPreferences triggerPrefs) {
        if (packageNames != null && packageNames.size() != 0) {
            // The store is read again here, not taken from the caller's map.
            Map<String, ?> all = taskPrefs.getAll();
            if (all != null && !all.isEmpty()) {
                List<String> taskIds = new ArrayList<>(all.size());
                Map<String, Object> uParams = new ArrayMap<>(all.size());

                for (Map.Entry<String, ?> entry : all.entrySet()) {
                    String taskId = entry.getKey();
                    String value = (String) entry.getValue();

                    try {
                        JSONObject json = new JSONObject(value);
                        if (packageNames.contains(json.optString("packageName"))) {
                            taskIds.add(taskId);
                            json.put("operType", 1);
                            json.put("isProcessed", 0);
                            uParams.put(taskId, json.toString());
                        }
                    } catch (JSONException ex) {
                        PushLogger.forceError("query failed", ex);
                    }
                }

                taskPrefs.putAll(uParams);
                triggerPrefs.removeKeys(taskIds);
                uParams.clear();
                taskIds.clear();
            }
        }
    }

    /**
     * Copies the set into a list so it can reuse deleteTasksById; keys are removed in the set's
     * iteration order.
     */
    public static void deleteTasks(Set<String> taskIds) {
        if (taskIds != null && taskIds.size() != 0) {
            List<String> temp = new ArrayList<>(taskIds.size());
            temp.addAll(taskIds);
            deleteTasksById(temp);
        }
    }

    /**
     * Copies only barrierId and barrierName, which become "" when missing. The task id is the
     * trigger store key that held the array.
     */
    private static LocationTrigger parseLocationTrigger(JSONObject json, String taskId) {
        LocationTrigger locationTrigger = new LocationTrigger();
        locationTrigger.setBarrierId(json.optString("barrierId"));
        locationTrigger.setBarrierName(json.optString("barrierName"));
        locationTrigger.setTaskId(taskId);
        return locationTrigger;
    }

    /**
     * Returns null for an empty id, an id with no stored entry, or an entry that fails to parse.
     * The returned task carries no token or message from the message store.
     */
    public static WiseTask queryWiseTask(String taskId) {
        if (TextUtils.isEmpty(taskId)) {
            return null;
        }

        PushPreferences taskPrefs = new PushPreferences("WiseTask");
        String taskString = taskPrefs.getString(taskId, "");
        if (taskString != null && taskString.length() != 0) {
            try {
                JSONObject jsonObject = new JSONObject(taskString);
                return parseWiseTask(jsonObject, taskId);
            } catch (JSONException ex) {
                PushLogger.forceError("queryWiseTaskSp failed,taskid=" + taskId, ex);
            }
        }

        return null;
    }

    /**
     * Writes every task field except token and msg, which taskMsgToJson puts in the separate
     * message store. If a put throws, the object built so far is returned.
     */
    private static JSONObject taskToJson(WiseTask wiseTask) {
        JSONObject json = new JSONObject();

        try {
            json.put("packageName", wiseTask.getPackageName());
            json.put("userId", wiseTask.getUserId());
            json.put("taskType", wiseTask.getTaskType());
            json.put("operType", wiseTask.getOperType());
            json.put("appId", wiseTask.getAppId());
            json.put("msgType", wiseTask.getMsgType());
            json.put("haStorageId", wiseTask.getHaStorageId());
            json.put("agcStorage", wiseTask.getAgcStorage());
            json.put("expiredTime", wiseTask.getExpiredTime());
            json.put("analyticInfo", wiseTask.getAnalyticInfo());
            json.put("isProcessed", wiseTask.getIsProcessed());
            json.put("maxTimes", wiseTask.getMaxTimes());
            json.put("days", wiseTask.getDays());
            json.put("times", wiseTask.getTimes());
            json.put("barrierGroupId", wiseTask.getBarrierGroupId());
            json.put("createTime", wiseTask.getCreateTime());
            json.put("needBarrierName", wiseTask.getNeedBarrierName());
            json.put("expiredPolicy", wiseTask.getExpiredPolicy());
            json.put("barrierContent", wiseTask.getBarrierContent());
            json.put("weatherContent", wiseTask.getWeatherContent());
            json.put("triggered", wiseTask.getTriggered());
            json.put("triggerInfo", wiseTask.getTriggerInfo());
        } catch (JSONException ex) {
            PushLogger.forceError("convertWiseTask2Json failed", ex);
        }

        return json;
    }

    /**
     * Holds only the user id, token and message for the "WiseTaskMsg" store. fillMsgToken and
     * attachEncryptedMsgs later read token and msg back from it.
     */
    private static JSONObject taskMsgToJson(WiseTask task) {
        JSONObject json = new JSONObject();

        try {
            json.put("userId", task.getUserId());
            json.put("token", task.getEncryptedToken());
            json.put("msg", task.getEncryptedMsg());
        } catch (JSONException ex) {
            PushLogger.forceError("convertWiseTask2Json failed", ex);
        }

        return json;
    }

    /**
     * Loads one task by id and returns it only when both package name and user id match; a
     * mismatch, missing entry or parse failure all return null.
     */
    public static WiseTask querySingleTask(String taskId, String packageName, int userId) {
        if (!TextUtils.isEmpty(taskId) && !TextUtils.isEmpty(packageName)) {
            PushPreferences taskPrefs = new PushPreferences("WiseTask");
            String taskString = taskPrefs.getString(taskId, "");
            if (TextUtils.isEmpty(taskString)) {
                return null;
            } else {
                try {
                    JSONObject jsonObject = new JSONObject(taskString);
                    WiseTask wiseTask = parseWiseTask(jsonObject, taskId);
                    if (packageName.equals(wiseTask.getPackageName()) && userId == wiseTask.getUserId()) {
                        return wiseTask;
                    }
                } catch (JSONException ex) {
                    PushLogger.forceError("queryReduceWiseTask failed", ex);
                }

                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * Fills the given task in place from the message store. When no entry exists, parsing fails
     * before either setter runs, so the task keeps its previous token and message. The task must
     * not be null, since its id is read first.
     */
    public static void fillMsgToken(WiseTask wiseTaskLite) {
        PushPreferences msgPrefs = new PushPreferences("WiseTaskMsg");
        String msgToken = msgPrefs.getString(wiseTaskLite.getTaskId(), "");
        try {
            JSONObject json = new JSONObject(msgToken);
            wiseTaskLite.setEncryptedMsg(json.optString("msg"));
            wiseTaskLite.setEncryptedToken(json.optString("token"));
        } catch (JSONException ex) {
            PushLogger.forceError("getMsgToken2WiseTask failed,taskid=" + wiseTaskLite.getTaskId(), ex);
        }
    }

    /**
     * Inserts or updates one barrier in the task's trigger array. Example: with
     * [{"barrierId":"a","barrierName":"x"}] stored, a call with ("b","y") appends a second
     * element, while a call with ("a","z") renames the first element to "z".
     */
    public static void updateBarrier(String barrierId, String barrierName, String taskId) {
        if (!TextUtils.isEmpty(barrierName) && !TextUtils.isEmpty(taskId) && !TextUtils.isEmpty(barrierId)) {
            PushPreferences triggerPrefs = new PushPreferences("LocationTrigger");
            String barrierString = triggerPrefs.getString(taskId, "");
            if (TextUtils.isEmpty(barrierString)) {
                // No array is stored for this task yet, so a new one-element array is written.
                JSONArray array = new JSONArray();
                array.put(barrierToJson(barrierId, barrierName, taskId));
                triggerPrefs.put(taskId, array.toString());
            } else {
                try {
                    JSONArray array = new JSONArray(barrierString);
                    boolean doesNotContain = true;

                    for (int i = 0; i < array.length(); ++i) {
                        JSONObject json = array.getJSONObject(i);
                        // Only the first element with this id is renamed; the loop stops there.
                        // getJSONObject returns the element held in the array, so the put changes
                        // the array itself.
                        if (barrierId.equals(json.optString("barrierId"))) {
                            json.put("barrierName", barrierName);
                            doesNotContain = false;
                            break;
                        }
                    }

                    if (doesNotContain) {
                        array.put(barrierToJson(barrierId, barrierName, taskId));
                    }

                    // The whole array is written back, whether it was renamed or appended to.
                    triggerPrefs.put(taskId, array.toString());
                } catch (JSONException ex) {
                    PushLogger.forceError("updateBarrierSp failed,taskid=" + taskId, ex);
                }

            }
        } else {
            // Any empty argument skips the update; only the barrier name is logged.
            PushLogger.forceWarnMessage("update Barrier error," + barrierName);
        }
    }

    /**
     * Returns every parseable task, including those marked deleted with operType 1, which
     * countTasks leaves out.
     */
    public static List<WiseTask> queryAllTasks() {
        Map<String, ?> all = (new PushPreferences("WiseTask")).getAll();
        if (all != null && !all.isEmpty()) {
            List<WiseTask> list = new ArrayList<>(all.size());

            for (Map.Entry<String, ?> entry : all.entrySet()) {
                String taskId = entry.getKey();
                String taskString = (String) entry.getValue();

                try {
                    JSONObject json = new JSONObject(taskString);
                    list.add(parseWiseTask(json, taskId));
                } catch (JSONException ex) {
                    PushLogger.forceError("query failed", ex);
                }
            }

            return list;
        } else {
            return Collections.emptyList();
        }
    }

    /**
     * A task is kept when its expiredTime is already before the current time. A missing
     * expiredTime reads as 0, so such a task always counts as expired.
     */
    public static List<WiseTask> queryExpiredTasks() {
        Map<String, ?> all = (new PushPreferences("WiseTask")).getAll();
        if (all != null && !all.isEmpty()) {
            List<WiseTask> list = new ArrayList<>(all.size());

            for (Map.Entry<String, ?> entry : all.entrySet()) {
                String taskId = entry.getKey();
                String taskString = (String) entry.getValue();

                try {
                    JSONObject json = new JSONObject(taskString);
                    WiseTask wiseTask = parseWiseTask(json, taskId);
                    if (wiseTask.getExpiredTime() < System.currentTimeMillis()) {
                        list.add(wiseTask);
                    }
                } catch (JSONException ex) {
                    PushLogger.forceError("query failed", ex);
                }
            }

            return list;
        } else {
            return Collections.emptyList();
        }
    }

    /**
     * getInt throws when operType is missing, so such entries are logged and not counted. The int
     * count is widened to long on return.
     */
    public static long countTasks() {
        Map<String, ?> all = (new PushPreferences("WiseTask")).getAll();
        int count = 0;
        if (all != null && !all.isEmpty()) {
            for (Map.Entry<String, ?> entry : all.entrySet()) {
                String taskString = (String) entry.getValue();

                try {
                    // tasks marked deleted (operType 1) are not counted
                    if (1 != new JSONObject(taskString).getInt("operType")) {
                        count++;
                    }
                } catch (JSONException ex) {
                    PushLogger.forceError("countTaskSp failed", ex);
                }
            }

            return count;
        } else {
            return 0L;
        }
    }

    /**
     * Flattens every stored array into one list, and each trigger takes the store key as its task
     * id. If an element is not a JSON object, the triggers already added from that array stay in
     * the result and the rest of that array is skipped.
     */
    public static List<LocationTrigger> queryAllLocationTriggers() {
        Map<String, ?> all = (new PushPreferences("LocationTrigger")).getAll();
        if (all.isEmpty()) {
            return Collections.emptyList();
        } else {
            List<LocationTrigger> triggers = new ArrayList<>(all.size());

            for (Map.Entry<String, ?> entry : all.entrySet()) {
                String taskId = entry.getKey();
                String taskString = (String) entry.getValue();
                try {
                    JSONArray array = new JSONArray(taskString);

                    for (int i = 0; i < array.length(); ++i) {
                        JSONObject json = array.getJSONObject(i);
                        triggers.add(parseLocationTrigger(json, taskId));
                    }
                } catch (JSONException ex) {
                    PushLogger.forceError("countTaskSp failed", ex);
                }
            }

            return triggers;
        }
    }

    /**
     * Returns null instead of a partial object when a put throws.
     */
    private static JSONObject barrierToJson(String barrierId, String barrierName, String taskId) {
        JSONObject json = new JSONObject();

        try {
            json.put("barrierId", barrierId);
            json.put("barrierName", barrierName);
        } catch (JSONException ex) {
            PushLogger.forceError("convert2LocationJson failed,taskid=" + taskId, ex);
            json = null;
        }

        return json;
    }
}
