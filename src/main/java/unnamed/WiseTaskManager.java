/*
 * Coordinates awareness tasks: it checks task changes sent by the server, stores and deletes tasks
 * through WiseTaskRouter, queries the server for tasks, schedules the related alarms and reports
 * task events. Incoming changes go through handleTaskChanges, which calls checkTaskValid to test
 * install status, user, permission and token before parsing a task and answering with a result
 * code for each one. AwarenessPrefs holds the shared query map, keyed by package plus user id.
 * collectQueryTasks turns that map into the lists of the uplink query that sendQueryRequest sends.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.huawei.android.pushagent.PushService;
import com.huawei.android.pushagent.database.dao.WiseTask;

import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class WiseTaskManager {
    public static String joinTaskIds(List<WiseTask> tasks) {
        // For example, ids a and b give 'a','b', and an empty list gives an empty string.
        if (tasks.size() == 0) {
            return "";
        }
        StringBuilder builder = new StringBuilder(64);
        int count = 0;
        for (WiseTask task : tasks) {
            if (count == 0) {
                builder.append("'");
            } else {
                builder.append(",'");
            }
            builder.append(task.getTaskId()).append("'");
            count++;
        }
        return builder.toString();
    }

    private static boolean shouldReport(String eventId, int triggered) {
        // An empty or null event id reports nothing, which is how queryAllTasks(null) deletes
        // without reporting.
        if (TextUtils.isEmpty(eventId)) {
            return false;
        }
        if (PushLogger.isDebugEnabled()) {
            PushLogger.forceDebug("triggered is" + triggered);
        }
        // Event "34" is always reported, other events only for tasks whose triggered flag is not 1
        return eventId.equals("34") || triggered != 1;
    }

    private static int checkPushStatus(String packageName, int userId) {
        // Maps the install check to a task result code: 0 becomes 32, -1 becomes 33, and any other
        // status gives 0, which checkTaskValid treats as passing.
        int status = PushUtils.checkPackageInstalled(PushService.getAppContext(), packageName, userId);
        if (status == 0) {
            return 32;
        } else {
            return -1 == status ? 33 : 0;
        }
    }

    public static void refreshAwarenessTasks(Context context) {
        // With the feature off, the query and polling alarms are cancelled, the prefs are cleared,
        // and every stored task is deleted with no event id, so no report is sent.
        if (!PushConfig.isFeatureEnabled(1)) {
            PushLogger.forceDebug("not support awareness,clear data");
            cancelQueryTasks(context);
            AwarenessPrefs.getInstance().clearAll();
            queryAllTasks(null);
        } else {
            queryTasksIfNeeded(context);
        }

    }

    private static void queryTasksIfNeeded(Context context) {
        // Each alarm is set only when it is not already pending, so repeated calls do not move
        // timers that are already running.
        if (!AlarmScheduler.isAlarmSet(context, "com.huawei.action.push.intent.QUERY_TASK", 0)) {
            scheduleQueryTask(context);
        }

        if (!AlarmScheduler.isAlarmSet(context, "com.huawei.push.action.AWARENESS_DELAY", 0)) {
            scheduleAwarenessAlarm();
        }

        if (!AlarmScheduler.isAlarmSet(context, "com.huawei.push.action.POLLING", 0)) {
            PollingScheduler.schedulePolling();
        }

    }

    public static void scheduleQueryTask(Context context) {
        // nextQueryDelay supplies the first delay, which falls in the 6:00-8:00 window.
        AlarmScheduler.setInexactRepeatingAlarm(context, new Intent("com.huawei.action.push.intent.QUERY_TASK"),
                nextQueryDelay());
    }

    public static void cancelQueryTasks(Context context) {
        AlarmScheduler.cancelAlarm(context, "com.huawei.action.push.intent.QUERY_TASK");
        AlarmScheduler.cancelAlarm(context, "com.huawei.push.action.POLLING");
    }

    public static void processPackageChange(String key, String eventId) {
        if (!PushConfig.isFeatureEnabled(1)) {
            PushLogger.forceDebug("current version not support awareness");
            return;
        }
        // Any pending query entry for this package-and-user key is dropped before the package's
        // tasks are deleted with delete type 1 and reported under eventId.
        if (AwarenessPrefs.getInstance().getQueryTaskMap().keySet().contains(key)) {
            AwarenessPrefs.getInstance().removeQueryTask(key);
        }

        // The key joins package and user id, and PushUtils splits it back into its two parts.
        List<WiseTask> tasks = WiseTaskRouter.getTasksByPackage(PushUtils.getPackagePart(key),
                PushUtils.getUserIdPart(key));
        if (!CollectionUtils.isEmpty(tasks)) {
            deleteTasks(tasks, eventId, 1);
        }

    }

    private static int checkTaskValid(int taskType, String packageName, int userId, String pushToken,
            JSONObject triggerParam) {
        // Install status is checked first, so 32 or 33 is returned before any user, permission or
        // token check.
        int status = checkPushStatus(packageName, userId);
        if (status != 0) {
            return status;
        }
        StringBuilder builder;
        // Only user 0 is accepted, both as the current user and as the task's user. Any other id
        // is logged and gives -106.
        if (UserIdUtils.getCurrentUserId() != 0) {
            builder = new StringBuilder().append("not support user ").append(UserIdUtils.getCurrentUserId());
        } else {
            if (userId == 0) {
                int permissionResult = checkTaskPermission(taskType, packageName, triggerParam);
                if (permissionResult != 0) {
                    return permissionResult;
                }
                // Once the permission check passes, the token check decides, so a fully valid task
                // yields 0.
                return checkSceneToken(packageName, userId, pushToken);
            }
            builder = new StringBuilder().append("not support user ").append(userId);
        }
        PushLogger.forceWarnMessage(builder.toString());
        return -106;
    }

    private static int checkTaskPermission(int taskType, String packageName, JSONObject triggerParam) {
        // taskType 0 needs fine and coarse location without the background check, and taskType 1
        // relies on AwarenessTaskConverter.checkSceneTrigger. Either failure gives 36, while an
        // unknown type is only logged and passes with 0.
        if (taskType == 0) {
            if (!checkLocationPermission(packageName, false, true)) {
                return 36;
            }
        } else if (taskType == 1) {
            if (!AwarenessTaskConverter.checkSceneTrigger(packageName, triggerParam, false)) {
                return 36;
            }
        } else {
            PushLogger.forceWarnMessage("invalid task type for check permission");
        }

        return 0;
    }

    public static int handleTaskChanges(JSONArray changes, List<WiseTask> tasks, JSONArray responses,
            boolean skipSave) {
        int index = 0;

        try {
            // Each change adds one response to responses, either through the continue path or the
            // put after the branch.
            for (; index < changes.length(); index++) {
                JSONObject change = changes.getJSONObject(index);
                int changeType = change.getInt("changeType");
                JSONObject response;
                // Only changeType 0 is processed. Other types are answered with ret 0 and add no
                // task.
                if (changeType != 0) {
                    PushLogger.forceWarnMessage("receive not support operate type " + changeType);
                    response = buildTaskResponse(change, 0);
                } else {
                    String packageName = change.getString("pkgName");
                    int userId = change.getInt("userId");
                    String pushToken = change.getString("pushToken");
                    JSONObject triggerParam = change.getJSONObject("triggerParam");
                    int taskType = change.getInt("taskType");
                    int result = checkTaskValid(taskType, packageName, userId, pushToken, triggerParam);
                    // A valid task is parsed into tasks by the parser for its type, then answered
                    // with ret 0 and its id recorded in the query map unless skipSave is set.
                    if (result == 0) {
                        if (taskType == 0) {
                            AwarenessTaskParser.parseAwarenessTask(change, tasks);
                        }

                        if (taskType == 1) {
                            AwarenessTaskConverter.convertAndAddTask(change, tasks);
                        }

                        responses.put(buildTaskResponse(change, 0));
                        saveTaskId(skipSave, change.getString("taskId"), packageName, userId);
                        continue;
                    }
                    // The mask logs the code as an unsigned byte, so -106 prints as 150.
                    PushLogger.forceWarnMessage("receive task not valid, return " + (result & 0xff));
                    response = buildTaskResponse(change, result);
                }
                responses.put(response);
            }
            // 0 means every change was read. Failures of single tasks are reported in responses,
            // not in the return value.
            return 0;
        } catch (JSONException e) {
            PushLogger.errorMessage("parse single task failed");
            // A missing or mistyped field in any change stops the loop and returns 37, keeping the
            // responses and tasks already added for earlier changes.
            return 37;
        }
    }

    public static PushMessage buildAssembleMsg(WiseTask task, String msg) {
        PushMessage message = new PushMessage(task);
        message.setPayload(buildAssemblePayload(task, msg, message.getMcMsgId()));
        return message;
    }

    private static JSONObject buildAssemblePayload(WiseTask task, String msg, String msgId) {
        try {
            JSONObject payload = new JSONObject();
            JSONObject msgJson = new JSONObject(msg);
            // msg must be JSON with a msgContent object, whose msgId is set to the PushMessage's
            // own getMcMsgId value.
            msgJson.getJSONObject("msgContent").put("msgId", msgId);
            payload.put("msg", msgJson);
            payload.put("pkgName", task.getPackageName());
            payload.put("msgType", task.getMsgType());
            payload.put("userId", task.getUserId());
            payload.put("haStorageId", task.getHaStorageId());
            return payload;
        } catch (JSONException e) {
            PushLogger.error("constructAssemblePayload for task error:", e);
            // On a parse failure null is returned, and buildAssembleMsg and buildMsg pass it
            // straight to setPayload.
            return null;
        }
    }

    private static JSONObject buildTaskResponse(JSONObject change, int result) {
        JSONObject response = new JSONObject();

        try {
            response.put("taskId", change.getString("taskId"));
            response.put("ret", result);
            response.put("pkgName", change.getString("pkgName"));
            // userId is put through UserIdUtils.formatUserId, the same form sendQueryRequest uses
            // in userList.
            response.put("userId", UserIdUtils.formatUserId(change.getInt("userId")));
            response.put("changeType", change.getInt("changeType"));
        } catch (JSONException e) {
            PushLogger.errorMessage("convert scene task to response failed");
        }

        // If a field is missing, the partly filled response is still returned.
        return response;
    }

    private static void collectQueryTasks(Map<String, Object> queryMap, JSONArray packages, JSONArray tasks) {
        try {
            if (queryMap.size() == 0) {
                return;
            }

            Iterator<Map.Entry<String, Object>> iterator = queryMap.entrySet().iterator();
            int taskCount = 0;
            int packageCount = 0;
            while (iterator.hasNext()) {
                Map.Entry<String, Object> entry = iterator.next();
                String value = (String) entry.getValue();
                String key = entry.getKey();
                String packageName = PushUtils.getPackagePart(key);
                // An entry already marked as queried is removed instead of being sent again, so a
                // key is sent once and cleared on the next collection.
                if (isQueried(value)) {
                    PushLogger.forceInfoMessage("push own delete pkg or task:" + key);
                    AwarenessPrefs.getInstance().removeQueryTask(key);
                    continue;
                }
                // An empty value queries by package, otherwise the value is a task id; at most 3 of each
                if (TextUtils.isEmpty(value)) {
                    // Entries past the limit of three stay unmarked and are picked up by a later
                    // query.
                    if (packageCount >= 3) {
                        continue;
                    }
                    JSONObject packageJson = new JSONObject();
                    packageJson.put("pkgName", packageName);
                    packageJson.put("pushToken", TokenManager.getToken(packageName, PushUtils.getUserIdPart(key), null));
                    packages.put(packageJson);
                    // Marking the package entry as "1" lets isQueried remove it on the next
                    // collection.
                    AwarenessPrefs.getInstance().putQueryTask(key, String.valueOf(1));
                    packageCount++;
                    continue;
                }
                if (taskCount >= 3) {
                    continue;
                }
                JSONObject taskJson = new JSONObject();
                taskJson.put("taskId", value);
                taskJson.put("changeType", 0);
                tasks.put(taskJson);
                // For example, task id t7 is stored as t7/1, which isQueried recognises the next
                // time.
                AwarenessPrefs.getInstance().putQueryTask(key, value + "/1");
                taskCount++;
            }
        } catch (JSONException e) {
            PushLogger.error("construct package and task list for query task error:", e);
        }

    }

    public static void fillTaskFromJson(JSONObject params, JSONObject taskJson, WiseTask task) {
        try {
            task.setTaskId(taskJson.getString("taskId"));
            task.setPackageName(taskJson.getString("pkgName"));
            task.setUserId(taskJson.getInt("userId"));
            task.setTaskType(taskJson.getInt("taskType"));
            task.setOperType(taskJson.getInt("changeType"));
            task.setAppId(taskJson.getString("devAppId"));
            task.setToken(taskJson.getString("pushToken"));
            task.setMsgType(taskJson.getInt("msgType"));
            task.setMsg(taskJson.getString("msg"));
            // A new task starts untriggered, with its creation time in seconds.
            task.setTriggered(0);
            task.setCreateTime(System.currentTimeMillis() / 1000L);
            if (params.has("maxTotal")) {
                task.setMaxTimes(params.getInt("maxTotal"));
            } else {
                // Without maxTotal, maxTimes defaults to 31.
                task.setMaxTimes(31);
            }

            int times;
            // With frequency present, days and times each become 0 when their key is missing,
            // because optInt is used. Without frequency both default to 1.
            if (params.has("frequency")) {
                JSONObject frequency = params.getJSONObject("frequency");
                task.setDays(frequency.optInt("days"));
                times = frequency.optInt("times");
            } else {
                PushLogger.forceInfoMessage("frequency default");
                times = 1;
                task.setDays(1);
            }
            task.setTimes(times);

            // createTime is in seconds and getExpiredTime is divided by 1000, so both bounds given
            // to buildTriggerInfo are in seconds.
            task.setTriggerInfo(TaskValidator.buildTriggerInfo(task.getCreateTime(), task.getExpiredTime() / 1000L, ""));
            task.setHaStorageId(taskJson.getInt("haStorageId"));
            task.setAgcStorage(taskJson.getString("agcStorageId"));
        } catch (JSONException e) {
            // A missing field stops filling at that point, and the fields after it keep whatever
            // the task already held.
            PushLogger.forceError("fillWiseMsg parse error", e);
        }

    }

    private static void saveTaskId(boolean skipSave, String taskId, String packageName, int userId) {
        // skipSave lets callers parse tasks without recording their ids in the query map.
        if (!skipSave) {
            AwarenessPrefs.getInstance().putQueryTask(PushUtils.appendUserId(packageName, userId), taskId);
        }

    }

    public static boolean checkLocationPermission(String packageName, boolean checkBackground, boolean checkCoarse) {
        Context context = PushService.getAppContext();
        boolean fineGranted = AppPermissionChecker.checkPermissionGranted(context, packageName,
                "android.permission.ACCESS_FINE_LOCATION") == 0;
        // With checkCoarse false, coarse location counts as granted.
        boolean coarseGranted = !checkCoarse || AppPermissionChecker.checkPermissionGranted(context, packageName,
                "android.permission.ACCESS_COARSE_LOCATION") == 0;

        if (!checkBackground) {
            return fineGranted && coarseGranted;
        }
        // With background support the result reduces to fine and coarse granted plus either
        // background location or a foreground process. For example, fine and coarse with no
        // background permission while in the background gives false.
        if (BuildChecker.supportsBackgroundLocation()) {
            boolean foreground = PushUtils.isProcessForeground(context, packageName, UserIdUtils.getCurrentUserId());
            boolean backgroundGranted = AppPermissionChecker.checkPermissionGranted(context, packageName,
                    "android.permission.ACCESS_BACKGROUND_LOCATION") == 0;
            return (fineGranted && coarseGranted && !backgroundGranted && foreground)
                    || (backgroundGranted && fineGranted && coarseGranted);
        }
        // Without background support the background check is skipped.
        return fineGranted && coarseGranted;
    }

    public static void sendTaskResponse(int result) {
        // Uplink command 66 with sub-command -29 carries only the result code and an empty
        // taskList. sendTaskQueryResult sends the same shape with ret 0 and real tasks.
        UpLinkMsg upLinkMsg = new UpLinkMsg((byte) 66);
        JSONObject payload = new JSONObject();

        try {
            payload.put("cmdid", -29);
            payload.put("ret", result);
            payload.put("taskList", new JSONArray());
        } catch (JSONException e) {
            PushLogger.error("response message for task error:", e);
        }

        upLinkMsg.setSubCmdId((byte) -29);
        upLinkMsg.setPayload(payload);
        ConnectManager.getPushConnection().send(upLinkMsg);
        PushLogger.info("wise push response to push server");
    }

    private static void deleteTasks(List<WiseTask> tasks, String eventId, int delType) {
        if (CollectionUtils.isEmpty(tasks)) {
            PushLogger.forceDebug("taskList is null,not delete");
            return;
        }

        // Report records are collected first, and they are sent only after deleteTaskByType has
        // run.
        JSONArray reports = new JSONArray();
        for (WiseTask task : tasks) {
            if (shouldReport(eventId, task.getTriggered())) {
                reports.put(AwarenessReportBuilder.buildTaskReport(task, eventId));
            }
        }

        deleteTaskByType(tasks, delType);
        AwarenessReportBuilder.sendReportBroadcast(reports);
    }

    public static void sendTaskQueryResult(JSONArray taskList) {
        UpLinkMsg upLinkMsg = new UpLinkMsg((byte) 66);
        JSONObject payload = new JSONObject();

        try {
            payload.put("cmdid", -29);
            payload.put("ret", 0);
            payload.put("taskList", taskList);
        } catch (JSONException e) {
            PushLogger.error("response message for task error:", e);
        }

        upLinkMsg.setSubCmdId((byte) -29);
        upLinkMsg.setPayload(payload);
        ConnectManager.getPushConnection().send(upLinkMsg);
        PushLogger.info("wise push response to push server success");
    }

    private static boolean isQueried(String value) {
        // An empty value is a package entry not yet queried. "1" marks a queried package, and a
        // "/1" suffix marks a queried task id.
        if (TextUtils.isEmpty(value)) {
            return false;
        }
        if (String.valueOf(1).equals(value)) {
            return true;
        }
        return value.endsWith("/1");
    }

    public static void queryAllTasks(String eventId) {
        // Despite the name, every stored task is deleted with delete type 2 and reported under
        // eventId where shouldReport allows it.
        List<WiseTask> tasks = WiseTaskRouter.getAllTasks();
        if (!CollectionUtils.isEmpty(tasks)) {
            deleteTasks(tasks, eventId, 2);
        }

    }

    public static void addQueryPackage(String packageKey) {
        if (!PushConfig.isFeatureEnabled(1)) {
            PushLogger.forceDebug("current version not support awareness");
        } else {
            // The feature flag is checked here, so no package is queued while awareness is off.
            AwarenessPrefs.getInstance().addQueryPackage(packageKey);
        }

    }

    public static void sendBiReport(String reportData) {
        // The array arrives already serialised and is sent without the empty check that
        // sendReportBroadcast makes. expireTasks checks the length before calling.
        Intent intent = new Intent();
        intent.putExtra("awarenessReportData", reportData);
        Context context = PushService.getAppContext();
        PushLogger.forceDebug("Send bi events to NC success for report array");
        NcIntentSender.sendControlInfo(context, intent, UserIdUtils.getCurrentUserId(), 5);
    }

    public static PushMessage buildMsgFromTask(WiseTask task) {
        return buildMsg(task);
    }

    public static PushMessage buildMsg(WiseTask task) {
        // Same as buildAssembleMsg, but the task's stored msg is used as the message JSON.
        PushMessage message = new PushMessage(task);
        message.setPayload(buildAssemblePayload(task, task.getMsg(), message.getMcMsgId()));
        return message;
    }

    private static void deleteTaskByType(List<WiseTask> tasks, int delType) {
        PushLogger.forceInfoMessage("start del type=" + delType);
        // Type 2 is applied even to a null or empty list, while types 0 and 1 need a non-empty
        // list and any other type is only logged. Each deletion that is applied reschedules the
        // awareness alarm.
        if (delType == 2) {
            WiseTaskRouter.deleteByDelType(delType, tasks);
            scheduleAwarenessAlarm();
            return;
        }
        if (tasks != null && !tasks.isEmpty()) {
            if (delType == 0 || delType == 1) {
                WiseTaskRouter.deleteByDelType(delType, tasks);
                scheduleAwarenessAlarm();
                return;
            }
            PushLogger.forceWarnMessage("unvalid del type=" + delType);
        }
    }

    private static int checkSceneToken(String packageName, int userId, String pushToken) {
        // Packages configured to skip the token check pass at once.
        if (PushConfig.getInstance().isTokenCheckSkipped(packageName)) {
            return 0;
        }
        // The backup token is used only when the main one is empty. No token at all gives 34, and
        // a token different from the one in the change gives 35.
        String token = TokenManager.getToken(packageName, userId, null);
        if (token.isEmpty()) {
            token = TokenManager.getTokenBackup(packageName, userId, null);
            if (token.isEmpty()) {
                PushLogger.forceWarnMessage("scene task no token");
                return 34;
            }
        }

        if (!token.equals(pushToken)) {
            PushLogger.forceWarnMessage("scene task token not valid");
            return 35;
        }
        return 0;
    }

    public static PushResult operateMsg(PushMessage message) {
        PushLogger.forceDebug("enter operateWiseMsg");
        // A payload that does not parse gives null. Otherwise the result comes from dispatching on
        // msgType.
        if (!message.parsePayload()) {
            PushLogger.forceDebug("awareness msg not valid");
            return null;
        }
        PushLogger.info("msgType: " + message.getMsgType()
                + " [0:PassBy msg, 1:System notification, 2:normal notification, 3:HCM PassBy msg]");
        return MsgTypeDispatcher.dispatchByMsgType(PushService.getAppContext(), message.getMsgType(), message);
    }

    // Between 6:00 and 8:00 a random moment before 8:00 is chosen, otherwise a random moment
    // in the next 6:00-8:00 window
    private static long nextQueryDelay() {
        Calendar now = Calendar.getInstance();
        Calendar target = Calendar.getInstance();
        if (now.get(Calendar.HOUR_OF_DAY) >= 6 && now.get(Calendar.HOUR_OF_DAY) < 8) {
            Date date = new Date();
            target.set(Calendar.HOUR_OF_DAY, 8);
            target.clear(Calendar.MINUTE);
            target.clear(Calendar.SECOND);
            // For example, at 7:30 the gap to 8:00 is 1,800,000 ms, and the delay is drawn by
            // RandomUtils.nextInt from that bound.
            long delay = RandomUtils.nextInt((int) (target.getTimeInMillis() - now.getTimeInMillis()));
            date.setTime(now.getTimeInMillis() + delay);
            now.setTime(date);
            PushLogger.info("next query alarm time: " + now.getTime());
            return delay;
        }

        if (now.get(Calendar.HOUR_OF_DAY) >= 8) {
            // From 8:00 on the window moves to tomorrow. Before 6:00 it stays today.
            target.add(Calendar.DAY_OF_MONTH, 1);
        }

        target.set(Calendar.HOUR_OF_DAY, 6);
        target.clear(Calendar.MINUTE);
        target.clear(Calendar.SECOND);
        // Calendar is lenient by default, so a large millisecond value rolls forward into minutes
        // and hours. For example, 3,600,000 gives 7:00.
        target.set(Calendar.MILLISECOND, RandomUtils.nextInt(7200000));
        PushLogger.info("next query alarm time: " + target.getTime());
        return target.getTimeInMillis() - now.getTimeInMillis();
    }

    public static void sendQueryRequest() {
        if (!needQueryTask()) {
            return;
        }
        UpLinkMsg upLinkMsg = new UpLinkMsg((byte) 66);
        JSONObject payload = new JSONObject();

        try {
            payload.put("cmdid", -32);
            JSONArray packages = new JSONArray();
            JSONArray tasks = new JSONArray();
            // While filling the two arrays, collectQueryTasks also marks or removes entries in the
            // shared query map.
            collectQueryTasks(AwarenessPrefs.getInstance().getQueryTaskMap(), packages, tasks);
            payload.put("pkgList", packages);
            payload.put("taskList", tasks);
            // markTaskQuerySent is called only when at least one package or task is listed, but
            // the message is sent either way.
            if (packages.length() + tasks.length() > 0) {
                AwarenessPrefs.getInstance().markTaskQuerySent();
            }

            JSONObject dataVersion = new JSONObject();
            dataVersion.put("server", AwarenessPrefs.getInstance().getServerDataVersion());
            dataVersion.put("client", AwarenessPrefs.getInstance().getClientDataVersion());
            payload.put("dataVersion", dataVersion);
            JSONArray users = new JSONArray();
            users.put(UserIdUtils.formatUserId(UserIdUtils.getCurrentUserId()));
            payload.put("userList", users);
        } catch (JSONException e) {
            PushLogger.error("create message for task error:", e);
        }

        upLinkMsg.setSubCmdId((byte) -32);
        upLinkMsg.setPayload(payload);
        ConnectManager.getPushConnection().send(upLinkMsg);
        PushLogger.info("send query wise task success");
    }

    private static boolean needQueryTask() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(AppContext.getInstance().getLastQueryTrsSuccessTime());
        int trsDay = calendar.get(Calendar.DAY_OF_MONTH);
        int lastQueryDay = AwarenessPrefs.getInstance().getLastQueryTaskDay();
        boolean supported = PushConfig.isFeatureEnabled(1);
        PushLogger.info("trs success time is " + trsDay + ",last query task time is " + lastQueryDay
                + ",is support awareness " + supported);
        // For example, a TRS success on the 12th and a last query on the 11th gives true when the
        // feature is on.
        return supported && lastQueryDay != trsDay;
    }

    public static void scheduleAwarenessAlarm() {
        // The default is 600,000 ms, and any configured delay shorter than that is ignored.
        long delay = 600000L;
        // From 5:50 until just before 8:00 the alarm aims at 8:10 today instead. For example, at
        // 6:00 the delay is about 2 h 10 min.
        if (isFixedAlarmTime()) {
            Calendar now = Calendar.getInstance();
            Calendar target = Calendar.getInstance();
            target.set(Calendar.HOUR_OF_DAY, 8);
            target.set(Calendar.MINUTE, 10);
            target.clear(Calendar.SECOND);
            delay = target.getTimeInMillis() - now.getTimeInMillis();
        } else {
            long interval = PushConfig.getInstance().getAwarenessDelay();
            if (interval < 600000L) {
                PushLogger.forceDebug("not allowed timer < 600000ms,keep default");
            } else {
                delay = interval;
            }
        }

        AlarmScheduler.setInexactAlarm(PushService.getAppContext(), new Intent("com.huawei.push.action.AWARENESS_DELAY"), delay);
    }

    private static boolean isFixedAlarmTime() {
        PushLogger.forceDebug("need set alarm at fixed time.");
        Calendar calendar = Calendar.getInstance();
        if (calendar.get(Calendar.HOUR_OF_DAY) == 5 && calendar.get(Calendar.MINUTE) >= 50) {
            return true;
        }
        return calendar.get(Calendar.HOUR_OF_DAY) >= 6 && calendar.get(Calendar.HOUR_OF_DAY) < 8;
    }

    public static void expireTasks() {
        List<WiseTask> tasks = WiseTaskRouter.getExpiredTasks();
        if (tasks != null && !tasks.isEmpty()) {
            JSONArray reports = new JSONArray();
            for (WiseTask task : tasks) {
                // Each expired task is marked with operation type 1 before it is handed to the
                // converter and to WiseTaskRouter.markUnprocessed.
                task.setOperType(1);
                if (task.getTaskType() == 1) {
                    AwarenessTaskConverter.handleExpiredTask(task);
                }

                // Only tasks that never triggered are reported, under event "34".
                if (task.getTriggered() == 0) {
                    AwarenessReportBuilder.addTaskReport(task, "34", reports);
                }
            }

            if (reports.length() != 0) {
                sendBiReport(reports.toString());
            }

            WiseTaskRouter.markUnprocessed(tasks);
            scheduleAwarenessAlarm();
        }
    }
}
