/*
 * Turns awareness task JSON into WiseTask records and broadcasts those records to the host package
 * as barrier descriptions. parseAwarenessTask adds one task to the caller's list for each JSON
 * object that parses without error. sendLbsRecordList converts every task with buildBarrierJson
 * and sends them all in one TASKING_EVENT broadcast for the current user.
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

public abstract class AwarenessTaskParser {
    /**
     * A null or empty list sends nothing; otherwise every task goes into a single "lbsRecordList"
     * extra as a JSON array string.
     */
    public static void sendLbsRecordList(List<WiseTask> wiseTaskList) {
        if (wiseTaskList != null && wiseTaskList.size() != 0) {
            Intent intent = new Intent("com.huawei.push.action.TASKING_EVENT");
            intent.putExtra("taskType", 0);
            intent.putExtra("MSG_TYPE", 1);
            JSONArray lbsRecordArray = new JSONArray();
            for (WiseTask wiseTask : wiseTaskList) {
                lbsRecordArray.put(buildBarrierJson(wiseTask));
            }
            intent.putExtra("lbsRecordList", lbsRecordArray.toString());
            Context ctx = PushService.getAppContext();
            intent.setPackage(PackageHelper.getHostPackageName(ctx));
            PushUtils.sendBroadcastToUser(ctx, intent, UserIdUtils.getCurrentUserId());
        }
    }

    public static void parseAwarenessTask(JSONObject eachInfo, List<WiseTask> list) {
        WiseTask wiseTask = new WiseTask();
        try {
            // expiredUnixTime is in seconds and is stored in milliseconds, so a value of 60 is
            // stored as 60000.
            wiseTask.setExpiredTime(eachInfo.getLong("expiredUnixTime") * 1000);
            JSONObject triggerParam = eachInfo.getJSONObject("triggerParam");
            // A missing required key throws JSONException before list.add, so that task is dropped
            // and only an error is logged.
            WiseTaskManager.fillTaskFromJson(triggerParam, eachInfo, wiseTask);
            wiseTask.setAnalyticInfo(AwarenessReportBuilder.parseAnalyticInfo(eachInfo.getJSONObject("msg"))[1]);
            // A message holding the {$GeoFenceName} placeholder marks the task as needing a
            // barrier name, which BarrierTriggerHandler later substitutes.
            if (wiseTask.getMsg().contains("{$GeoFenceName}")) {
                wiseTask.setNeedBarrierName(1);
            } else {
                wiseTask.setNeedBarrierName(0);
            }
            wiseTask.setBarrierGroupId(triggerParam.optString("fenceGroupId"));
            list.add(wiseTask);
        } catch (JSONException e) {
            PushLogger.errorMessage("parse awareness task failed");
        }
    }

    public static JSONObject buildBarrierJson(WiseTask wiseTask) {
        JSONObject barrierJson = new JSONObject();
        try {
            barrierJson.put("BARRIER_GROUP_ID", wiseTask.getBarrierGroupId());
            barrierJson.put("TASK_ID", wiseTask.getTaskId());
            // Remaining lifetime in milliseconds, which is negative once expiredTime has passed.
            barrierJson.put("TASK_VALID", wiseTask.getExpiredTime() - System.currentTimeMillis());
            barrierJson.put("TRIGGER_TYPE", "");
            // operType 1 maps to OPERATE_TYPE 2, and every other value maps to 1.
            barrierJson.put("OPERATE_TYPE", wiseTask.getOperType() == 1 ? 2 : 1);
            barrierJson.put("APP_ID", wiseTask.getAppId());
            // Written as packageName/userId, for example "pkg/0", which is the form
            // parseBarrierInfo splits on "/".
            barrierJson.put("APP_NAME", wiseTask.getPackageName() + "/" + wiseTask.getUserId());
            barrierJson.put("COUNTRY_CODE", wiseTask.getAgcStorage());
            return barrierJson;
        } catch (JSONException e) {
            PushLogger.forceWarnMessage("parse getBarrierJson failed.");
            return barrierJson;
        }
    }

}
