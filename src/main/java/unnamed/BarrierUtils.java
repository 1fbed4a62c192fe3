/*
 * Helpers for barrier data. It reads LocationTrigger and WiseTask rows by escaped ids, and creates
 * or updates stored barrier names. It also broadcasts barrier requests to the host package and
 * parses the barrier JSON of delete events into LbsReq objects with BarrierStatus lists. Query
 * strings are built with String.format, and every value passes through sqlLiteral first.
 */
package unnamed;

import android.content.Intent;
import android.database.DatabaseUtils;
import android.text.TextUtils;

import com.huawei.android.pushagent.PushService;
import com.huawei.android.pushagent.core.support.entity.LbsReq;
import com.huawei.android.pushagent.database.dao.LocationTrigger;
import com.huawei.android.pushagent.database.dao.WiseTask;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BarrierUtils {
    public static LocationTrigger queryLocationTrigger(String taskId, String barrierId) {
        // Returns the first row matching both ids, or null when there is none.
        List<LocationTrigger> locationTriggerList = DbUtils.queryBySql(LocationTrigger.class, String.format(Locale.ENGLISH, " select * from LocationTrigger where taskId = %s and barrierId = %s", sqlLiteral(taskId), sqlLiteral(barrierId)));
        if (locationTriggerList == null || locationTriggerList.size() == 0) {
            return null;
        }
        return locationTriggerList.get(0);
    }

    public static void sendBarrierInfo(String appId, String appName, int userId, String countryCode, JSONArray barriers) {
        // A null array sends nothing; APP_NAME uses the same appName/userId form as
        // buildBarrierJson.
        if (barriers != null) {
            Intent intent = new Intent("com.huawei.push.action.TASKING_EVENT");
            intent.setPackage(PackageHelper.getHostPackageName(PushService.getAppContext()));
            intent.putExtra("taskType", 0);
            intent.putExtra("APP_ID", appId);
            intent.putExtra("APP_NAME", appName + "/" + userId);
            intent.putExtra("MSG_TYPE", 3);
            intent.putExtra("BARRIER_INFO", barriers.toString());
            intent.putExtra("COUNTRY_CODE", countryCode);
            PushUtils.sendBroadcastToUser(PushService.getAppContext(), intent, userId);
        }
    }

    public static void updateBarrierName(String barrierId, String barrierName, String taskId, LocationTrigger trigger) {
        // All three strings must be non-empty, otherwise only a warning is logged. A null trigger
        // causes a new row insert, and a non-null one has its name updated in place.
        if (TextUtils.isEmpty(barrierName) || TextUtils.isEmpty(taskId) || TextUtils.isEmpty(barrierId)) {
            PushLogger.forceWarnMessage("update Barrier error," + barrierName);
        } else if (trigger == null) {
            trigger = new LocationTrigger();
            trigger.setTaskId(taskId);
            trigger.setBarrierId(barrierId);
            trigger.setBarrierName(barrierName);
            DbUtils.insert(trigger);
        } else {
            trigger.setBarrierName(barrierName);
            DbUtils.update(trigger);
        }
    }

    public static WiseTask queryWiseTask(String taskId) {
        // Only the listed columns are read, so other WiseTask fields keep their defaults; the
        // first matching row or null is returned.
        List<WiseTask> wiseTasks = DbUtils.queryBySql(WiseTask.class, String.format(Locale.ENGLISH, "SELECT id,agcStorage,analyticInfo,appId,barrierGroupId,createTime,days,expiredTime,haStorageId,maxTimes,needBarrierName, operType, packageName,taskId,msgType,taskType,times,triggered,triggerInfo,msg,token  FROM WiseTask where taskId =%s", sqlLiteral(taskId)));
        if (wiseTasks == null || wiseTasks.size() == 0) {
            return null;
        }
        return wiseTasks.get(0);
    }

    private static String sqlLiteral(String value) {
        // String.valueOf turns a null value into the text "null" before quoting, so the format
        // call never receives null.
        return DatabaseUtils.sqlEscapeString(String.valueOf(value));
    }

    /**
     * Returns an empty list for empty input. If a JSON error occurs partway, the entries parsed
     * before it are kept.
     */
    public static List<LbsReq> parseLbsReqList(String barrierInfo) {
        List<LbsReq> reqList = new ArrayList<>();
        if (TextUtils.isEmpty(barrierInfo)) {
            return reqList;
        }
        try {
            JSONArray barrierInfoArray = new JSONArray(barrierInfo);
            for (int i = 0; i < barrierInfoArray.length(); i++) {
                JSONObject barrier = barrierInfoArray.getJSONObject(i);
                LbsReq requestData = new LbsReq();
                String appName = barrier.optString("APP_NAME");
                // Entries whose APP_NAME has no "/" are skipped; the first part goes to appName
                // and the second to appId.
                if (!(TextUtils.isEmpty(appName) || appName.split("/").length < 2)) {
                    String[] names = appName.split("/");
                    requestData.setAppName(names[0]);
                    requestData.setAppId(names[1]);
                    // A missing OPERATE_TYPE becomes "0", which deleteInvalidBarriers treats like
                    // any non-2 value.
                    requestData.setOperationType("" + barrier.optInt("OPERATE_TYPE"));
                    requestData.setBarrierInfoList(parseBarrierInfoList(barrier.optString("BARRIER_INFO")));
                    reqList.add(requestData);
                }
            }
        } catch (JSONException e) {
            PushLogger.forceError("convertBarrierInfo2ReqList error", e);
        }
        return reqList;
    }

    /**
     * Reads only TASK_ID and RET_CODE; an empty or invalid string yields an empty or partial list.
     */
    private static List<BarrierStatus> parseBarrierInfoList(String barrierInfo) {
        List<BarrierStatus> barrierInfoList = new ArrayList<>();
        try {
            JSONArray barrierInfoArray = new JSONArray(barrierInfo);
            for (int i = 0; i < barrierInfoArray.length(); i++) {
                JSONObject barrier = barrierInfoArray.getJSONObject(i);
                BarrierStatus status = new BarrierStatus();
                status.setTaskId(barrier.optString("TASK_ID"));
                status.setRetCode(barrier.optInt("RET_CODE"));
                barrierInfoList.add(status);
            }
        } catch (JSONException e) {
            PushLogger.errorMessage("convertBarrierInfo2List JSONException error");
        }
        return barrierInfoList;
    }
}
