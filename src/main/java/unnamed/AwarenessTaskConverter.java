/*
 * Converts between stored WiseTask records and the JSON exchanged with the awareness side.
 * Outgoing tasks become a JSON array that is broadcast, with taskType 1, to the host package for
 * the current user. Incoming task JSON fills a new WiseTask, and its scene is split into a weather
 * part (keys "6" and "7") and the remaining barrier part. Permission checks prune scene conditions
 * in place on the object they receive. Expired tasks with policy 1 that never fired still have
 * their message delivered.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;

import com.huawei.android.pushagent.PushService;
import com.huawei.android.pushagent.database.dao.WiseTask;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class AwarenessTaskConverter {
    public static void sendTasksToAwareness(List<WiseTask> tasks) {
        // A null or empty list sends no broadcast at all.
        if (tasks == null || tasks.size() == 0) {
            return;
        }

        Intent intent = new Intent("com.huawei.push.action.TASKING_EVENT");
        Context ctx = PushService.getAppContext();
        intent.setPackage(PackageHelper.getHostPackageName(ctx));
        intent.putExtra("taskType", 1);
        intent.putExtra("BARRIER_INFO", buildTasksJsonString(tasks));
        PushUtils.sendBroadcastToUser(ctx, intent, UserIdUtils.getCurrentUserId());
    }

    /**
     * Tasks are added one element each, in list order. A task whose serialization failed partway
     * still appears, holding the fields written before the failure.
     */
    private static String buildTasksJsonString(List<WiseTask> tasks) {
        JSONArray taskArray = new JSONArray();
        for (WiseTask task : tasks) {
            JSONObject taskJson = taskToJson(task);
            taskArray.put(taskJson);
        }
        return taskArray.toString();
    }

    /**
     * Fields are written in order, so a JSONException leaves an object with only the earlier
     * fields. An operation type other than 0 or 1 is written as an empty string. The URL is looked
     * up by the configured country code and the task's storage id as a string.
     */
    private static JSONObject taskToJson(WiseTask task) {
        JSONObject taskJson = new JSONObject();
        try {
            taskJson.put("taskId", task.getTaskId());
            String operTypeStr = operTypeToString(task.getOperType());
            taskJson.put("operationType", operTypeStr);
            taskJson.put("appId", task.getAppId());
            taskJson.put("packageName", task.getPackageName());
            taskJson.put("userId", task.getUserId());
            taskJson.put("url", GrsClient.getInstance().getUrl(
                    PushConfig.getInstance().getCountryCode(), String.valueOf(task.getHaStorageId())));
            taskJson.put("content", task.getBarrierContent());
            taskJson.put("region", task.getAgcStorage());
        } catch (JSONException e) {
            PushLogger.errorMessage("construct not processed situational task to json failed");
        }
        return taskJson;
    }

    /**
     * Reads the expiry, trigger fields, analytic info, show policy and scene from the incoming
     * task JSON. A missing required key aborts the remaining steps, but fields already set stay on
     * the task.
     */
    private static void parseTaskContent(JSONObject taskJson, WiseTask task) {

        JSONObject triggerParam;
        JSONObject scene;
        try {
            triggerParam = taskJson.getJSONObject("triggerParam");
            PushLogger.forceDebug("convertAwarenessTask triggerParam:" + triggerParam);
            // preExpired is given in minutes and brings the expiry forward.
            long expiredTime = taskJson.getLong("expiredUnixTime") * 1000L
                    - triggerParam.getLong("preExpired") * 60000L;
            task.setExpiredTime(expiredTime);

            WiseTaskManager.fillTaskFromJson(triggerParam, taskJson, task);
            JSONObject msgContent = taskJson.getJSONObject("msg").getJSONObject("msgContent");
            if (msgContent.has("analyticInfo")) {
                task.setAnalyticInfo(msgContent.getJSONObject("analyticInfo").toString());
            }

            task.setExpiredPolicy(triggerParam.getInt("showPolicy"));
            scene = triggerParam.getJSONObject("scene");
            // The weather keys must be pulled out before scene.toString(). This keeps "6" and "7"
            // out of the barrier content, so that the weather content holds only them.
            JSONObject weatherSection = extractWeatherScene(scene);
            task.setBarrierContent(scene.toString());
            task.setWeatherContent(weatherSection.toString());
        } catch (JSONException e) {
            PushLogger.errorMessage("parse awareness task failed");
        }
    }

    /**
     * The task is added even when parsing failed partway, so the list can receive a partly filled
     * task.
     */
    public static void convertAndAddTask(JSONObject taskJson, List<WiseTask> tasks) {
        WiseTask task = new WiseTask();
        parseTaskContent(taskJson, task);
        tasks.add(task);
    }

    /**
     * Returns false when triggerParam has no "scene" object. Otherwise the result comes from
     * checkScenePermissions, which removes keys from the scene inside triggerParam itself.
     */
    public static boolean checkSceneTrigger(String packageName, JSONObject triggerParam,
            boolean checkTrigger) {
        try {
            JSONObject scene = triggerParam.getJSONObject("scene");
            return checkScenePermissions(packageName, scene, checkTrigger);
        } catch (JSONException e) {
            PushLogger.errorMessage("get scene from triggerParam failed");
            return false;
        }
    }

    private static String operTypeToString(int operType) {
        switch (operType) {
            case 0:
                return "add";
            case 1:
                return "delete";
            default:
                return "";
        }
    }

    /**
     * Does something only when the policy is 1 and the task has never triggered; any other task is
     * left untouched. A null delivery result is only logged, and the task's state is not updated
     * here.
     */
    public static void handleExpiredTask(WiseTask task) {
        PushLogger.forceDebug("check expired");

        if (task.getExpiredPolicy() == 1 && task.getTriggered() == 0) {
            PushLogger.forceDebug("expired and send msg to NC.");
            // The task store of the preferences backend holds no msg or token.
            if (!WiseTaskRouter.isDbStorageEnabled()) {
                WiseTaskSpUtils.fillMsgToken(task);
            }

            PushMessage pushMessage = WiseTaskManager.buildMsgFromTask(task);
            PushResult result = WiseTaskManager.operateMsg(pushMessage);
            if (result == null) {
                PushLogger.errorMessage("show anyway task message is invalid");
            }
        }
    }

    /**
     * Parses a fresh object, so pruning does not change the stored string. Malformed JSON gives
     * false.
     */
    public static boolean checkSceneJsonPermission(String packageName, String sceneJson,
            boolean checkTrigger) {
        try {
            JSONObject scene = new JSONObject(sceneJson);
            return checkScenePermissions(packageName, scene, checkTrigger);
        } catch (JSONException e) {
            PushLogger.errorMessage("scene to json object failed");
            return false;
        }
    }

    // Removes the scene conditions the package lacks permissions for; true if any condition is left.
    private static boolean checkScenePermissions(String packageName, JSONObject scene,
            boolean checkTrigger) {
        // Location permission is checked separately for "1"/"2" and again for "6"/"7", each only
        // when one of those keys is present. Example: for scene {"1":…,"3":…} with no location but
        // with recognition, "1" is removed and one key remains, so the result is true.
        if (scene.has("1") || scene.has("2")) {
            if (!WiseTaskManager.checkLocationPermission(packageName, checkTrigger, false)) {
                PushLogger.forceWarnMessage("not have location permission");
                scene.remove("1");
                scene.remove("2");
            }
        }
        if (scene.has("5") || scene.has("4")) {
            if (!hasBluetoothPermission(packageName)) {
                PushLogger.forceWarnMessage("not have bluetooth permission");
                scene.remove("4");
                scene.remove("5");
            }
        }
        if (scene.has("3")) {
            if (!hasActivityRecognitionPermission(packageName)) {
                PushLogger.forceWarnMessage("not have recognition permission");
                scene.remove("3");
            }
        }
        if (scene.has("6") || scene.has("7")) {
            if (!WiseTaskManager.checkLocationPermission(packageName, checkTrigger, false)) {
                PushLogger.forceWarnMessage("not have location permission ，has "
                        + "temperature or uv index, remove them");
                scene.remove("6");
                scene.remove("7");
            }
        }

        // An empty scene, including one that was empty from the start, gives false.
        return scene.length() != 0;
    }

    private static boolean hasBluetoothPermission(String packageName) {
        Context ctx = PushService.getAppContext();
        int btPermissionCheck = AppPermissionChecker.checkPermissionGranted(ctx, packageName,
                "android.permission.BLUETOOTH");
        // A value of 0 equals PackageManager.PERMISSION_GRANTED.
        return btPermissionCheck == 0;
    }

    private static boolean hasActivityRecognitionPermission(String packageName) {
        Context ctx = PushService.getAppContext();
        int arPermissionCheck = AppPermissionChecker.checkPermissionGranted(ctx, packageName,
                "android.permission.ACTIVITY_RECOGNITION");
        return arPermissionCheck == 0;
    }

    // Moves the temperature ("6") and UV index ("7") conditions out of the scene.
    private static JSONObject extractWeatherScene(JSONObject scene) {
        // The result stays an empty object when the scene has neither key. An exception can leave
        // "6" already moved while "7" has not been.
        JSONObject weatherSection = new JSONObject();

        try {
            if (scene.has("6")) {
                weatherSection.put("6", scene.getJSONObject("6"));
                scene.remove("6");
            }
            if (scene.has("7")) {
                weatherSection.put("7", scene.getJSONObject("7"));
                scene.remove("7");
            }
        } catch (JSONException e) {
            PushLogger.forceError("parse task section for getContent failed, Exception: ", e);
        }

        return weatherSection;
    }
}
