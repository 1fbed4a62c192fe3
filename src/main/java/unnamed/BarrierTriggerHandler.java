/*
 * Handles geofence barrier events for WiseTasks. processBarrier parses the barrier JSON into
 * reqData on the caller's thread, then queues handleBarrierTrigger on AsyncSeqThread, so the
 * parsed list is in place before the task runs. handleBarrierTrigger finds the task, checks the
 * result code and whether the task may trigger, and resolves a barrier name. It then fills the
 * {$GeoFenceName} placeholder and dispatches the message through MsgTypeDispatcher.
 * deleteInvalidBarriers collects failed barriers and hands them to BarrierDeleteHandler for
 * reporting and removal.
 */
package unnamed;

import android.content.Context;
import android.database.DatabaseUtils;
import android.text.TextUtils;
import android.util.ArrayMap;

import com.huawei.android.pushagent.PushService;
import com.huawei.android.pushagent.core.support.entity.LbsReq;
import com.huawei.android.pushagent.database.dao.LocationTrigger;
import com.huawei.android.pushagent.database.dao.WiseTask;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class BarrierTriggerHandler {
    /**
     * A message without the placeholder is returned unchanged, and a null name becomes an empty
     * string, so the placeholder is removed rather than replaced with "null".
     */
    private static String replaceGeoFenceName(String msg, String barrierName) {
        if (!containsGeoFenceName(msg)) {
            return msg;
        }
        if (barrierName == null) {
            barrierName = "";
        }
        return msg.replace("{$GeoFenceName}", barrierName);
    }

    /**
     * Builds a one-element array [{TASK_ID, BARRIER_ID}], or returns null on JSON failure, in
     * which case sendBarrierInfo sends nothing.
     */
    private static JSONArray assembleBarrierInfo(String barrierId, String taskId) {
        try {
            JSONObject barrier = new JSONObject();
            barrier.put("TASK_ID", taskId);
            barrier.put("BARRIER_ID", barrierId);
            JSONArray requestArray = new JSONArray();
            requestArray.put(barrier);
            return requestArray;
        } catch (JSONException e) {
            PushLogger.forceInfoMessage("assmble barrier info failed.");
            return null;
        }
    }

    /**
     * Sends a MSG_TYPE 3 broadcast for this barrier; the caller returns straight afterwards
     * without dispatching the message.
     */
    private static void queryBarrierName(BarrierStatus barrierInfo, WiseTask wiseTask) {
        BarrierUtils.sendBarrierInfo(wiseTask.getAppId(), wiseTask.getPackageName(), wiseTask.getUserId(), wiseTask.getAgcStorage(), assembleBarrierInfo(barrierInfo.getBarrierId(), barrierInfo.getTaskId()));
        PushLogger.forceInfoMessage("send msg to lc to query barrier name");
    }

    /**
     * Collects every task id whose RET_CODE is neither 0 nor 102 across all parsed requests, then
     * passes the id list and code map to BarrierDeleteHandler.
     */
    public static void deleteInvalidBarriers(LbsReq reqData) {
        List<LbsReq> list = BarrierUtils.parseLbsReqList(reqData.getBarrierInfo());
        if (list.size() == 0) {
            return;
        }
        // quoted, comma-separated task ids for the SQL "in" clause
        StringBuilder sb = new StringBuilder(128);
        ArrayMap<String, String> barrierMaps = new ArrayMap<>();
        // index counts the ids appended so far, so a comma goes only between entries: ids a and b
        // give 'a','b'.
        int index = 0;
        for (LbsReq lbsReq : list) {
            List<BarrierStatus> barrierInfoList = lbsReq.getBarrierInfoList();
            if (barrierInfoList.size() == 0) {
                continue;
            } else {
                for (BarrierStatus barrierStatus : barrierInfoList) {
                    if (!(barrierStatus.getRetCode() == 0 || barrierStatus.getRetCode() == 102)) {
                        if (TextUtils.isEmpty(barrierStatus.getTaskId())) {
                            PushLogger.forceInfoMessage("not valid taskid" + barrierStatus);
                        } else {
                            if (index != 0) {
                                sb.append(",");
                            }
                            // sqlEscapeString quotes and escapes each id so the list can sit
                            // inside the SQL "in" clause.
                            sb.append(DatabaseUtils.sqlEscapeString(barrierStatus.getTaskId()));
                            // OPERATE_TYPE 2 gives code "32", and any other or unparsable value
                            // gives "31". A repeated task id is appended twice to sb but kept once
                            // in the map, where the later code wins.
                            String optType = 2 == IntUtils.parseInt(lbsReq.getOperationType(), 0) ? "32" : "31";
                            barrierMaps.put(barrierStatus.getTaskId(), optType);
                            index++;
                        }
                    }
                }
            }
        }
        PushLogger.forceInfoMessage("need del taskid map=" + barrierMaps);
        BarrierDeleteHandler.deleteWiseTasks(sb.toString(), barrierMaps);
    }

    public static void processBarrier(LbsReq reqData, boolean receive) {
        parseBarrierInfo(reqData);
        AsyncSeqThread.post(new BarrierTriggerTask(reqData, receive));
    }

    /**
     * Only RET_CODE 0 passes. With the flag set, a failure reports code "37" and marks the task
     * triggered. Without the flag, a failure is only logged as a failed name query.
     */
    private static boolean checkBarrierResult(BarrierStatus barrierInfo, boolean needCheckOpPer, LbsReq reqData, WiseTask wiseTask) {
        if (barrierInfo.getRetCode() == 0) {
            return true;
        }
        StringBuilder logBuilder;
        if (needCheckOpPer) {
            AwarenessReportBuilder.reportTask("37", wiseTask);
            List<String> taskIds = new ArrayList<>();
            taskIds.add(barrierInfo.getTaskId());
            WiseTaskRouter.markTriggered(taskIds);
            logBuilder = new StringBuilder().append("app not open location opermission.,packageName=").append(reqData.getPackageName());
        } else {
            logBuilder = new StringBuilder().append("barrier name query failed,packageName=").append(reqData.getPackageName()).append(" , barrierId = ").append(barrierInfo.getBarrierId());
        }
        PushLogger.forceWarnMessage(logBuilder.toString());
        return false;
    }

    private static boolean hasBarrierName(LocationTrigger locationTrigger) {
        return locationTrigger != null && !TextUtils.isEmpty(locationTrigger.getBarrierName());
    }

    /**
     * A name query is needed only when the flag is set, the task message expects a name, and no
     * stored LocationTrigger name exists.
     */
    private static boolean needBarrierNameQuery(boolean fromLcSDK, int needBarrierName, LocationTrigger locationTrigger) {
        return fromLcSDK && needBarrierName == 1 && (locationTrigger == null || TextUtils.isEmpty(locationTrigger.getBarrierName()));
    }

    /**
     * Fills BarrierInfoList from the JSON array and splits APP_NAME into package and user id. An
     * empty string or invalid JSON leaves the list as it was.
     */
    private static void parseBarrierInfo(LbsReq reqData) {
        String barrierInfo = reqData.getBarrierInfo();
        if (TextUtils.isEmpty(barrierInfo)) {
            PushLogger.forceWarnMessage("barrierInfo is empty,invalid.");
            return;
        }
        try {
            JSONArray jsonArray = new JSONArray(barrierInfo);
            if (jsonArray.length() == 0) {
                return;
            }
            List<BarrierStatus> statusList = new ArrayList<>(jsonArray.length());
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject barrier = jsonArray.getJSONObject(i);
                BarrierStatus barrierStatus = new BarrierStatus();
                barrierStatus.setTaskId(barrier.optString("TASK_ID"));
                barrierStatus.setBarrierId(barrier.optString("BARRIER_ID"));
                barrierStatus.setRetCode(barrier.optInt("RET_CODE"));
                barrierStatus.setBarrierName(barrier.optString("BARRIER_NAME"));
                barrierStatus.setBarrierGroupId(barrier.optString("BARRIER_GROUP_ID"));
                // TRIGGER_TYPE is kept as the status alias.
                barrierStatus.setAlias(barrier.optString("TRIGGER_TYPE"));
                statusList.add(barrierStatus);
            }
            reqData.setBarrierInfoList(statusList);
            String appName = reqData.getAppName();
            if (!TextUtils.isEmpty(appName)) {
                String[] names = appName.split("/");
                // Only a name with exactly one "/" sets the package and user; a non-numeric user
                // part becomes 0.
                if (names.length == 2) {
                    reqData.setPackageName(names[0]);
                    reqData.setUserId(IntUtils.parseInt(names[1], 0));
                }
            }
        } catch (JSONException e) {
            PushLogger.errorMessage("parse barrierInfo failed.");
        }
    }

    static void handleBarrierTrigger(LbsReq reqData, boolean needCheckOpPer) {
        if (PushLogger.isDebugEnabled()) {
            PushLogger.forceDebug("process barrier trigger start,req = " + reqData.toString());
        }
        if (TextUtils.isEmpty(reqData.getBarrierInfo()) || reqData.getBarrierInfoList().size() == 0) {
            PushLogger.forceWarnMessage("barrierInfo is empty,invalid.");
            return;
        }
        // Only the first barrier status of the request is handled.
        BarrierStatus barrierInfo = reqData.getBarrierInfoList().get(0);
        WiseTask wiseTask = WiseTaskRouter.getTaskById(barrierInfo.getTaskId());
        if (wiseTask == null) {
            PushLogger.forceInfoMessage("wiseTask not exist.");
            return;
        }
        if (needCheckOpPer) {
            // Report "33" is sent before the result check, so it goes out for every flagged
            // trigger whose task exists.
            AwarenessReportBuilder.reportTask("33", wiseTask);
        }
        // On failure nothing more happens here, because checkBarrierResult has already reported
        // and logged.
        if (!checkBarrierResult(barrierInfo, needCheckOpPer, reqData, wiseTask)) {
        } else if (TaskValidator.canTrigger(wiseTask)) {
            LocationTrigger locationTrigger = WiseTaskRouter.getTrigger(barrierInfo.getTaskId(), barrierInfo.getBarrierId());
            if (needBarrierNameQuery(needCheckOpPer, wiseTask.getNeedBarrierName(), locationTrigger)) {
                // Returns without dispatching; the message is not sent on this pass.
                queryBarrierName(barrierInfo, wiseTask);
                return;
            }
            String barrierName = barrierInfo.getBarrierName();
            // A non-empty stored name takes precedence over the name carried in the event.
            if (hasBarrierName(locationTrigger)) {
                barrierName = locationTrigger.getBarrierName();
            }
            processMsg(wiseTask, barrierName);
            // Only the unflagged path persists the name, inserting a new LocationTrigger or
            // updating the existing one.
            if (!needCheckOpPer) {
                WiseTaskRouter.saveTrigger(barrierInfo.getBarrierId(), barrierName, wiseTask.getTaskId(), locationTrigger);
            }
        }
    }

    private static boolean containsGeoFenceName(String msg) {
        if (msg.contains("{$GeoFenceName}")) {
            return true;
        }
        return false;
    }

    private static void processMsg(WiseTask wiseTask, String barrierName) {
        PushLogger.forceInfoMessage("processMsg start,barrierName=" + barrierName);
        // If the location permission check fails, the task gets report "37" and is marked
        // triggered, unless its triggered value is already 1.
        if (WiseTaskManager.checkLocationPermission(wiseTask.getPackageName(), true, true)) {
            if (!WiseTaskRouter.isDbStorageEnabled()) {
                // When database storage is off, WiseTaskSpUtils fills in the message and token
                // before getMsg is read.
                WiseTaskSpUtils.fillMsgToken(wiseTask);
            }
            String msgPayload = replaceGeoFenceName(wiseTask.getMsg(), barrierName);
            // An empty payload stops here, so the task is not marked triggered.
            if (TextUtils.isEmpty(msgPayload)) {
                PushLogger.errorMessage("msg should not be empty here!");
                return;
            }
            PushMessage reqMsg = WiseTaskManager.buildAssembleMsg(wiseTask, msgPayload);
            PushResult responseMsg = handleAwarenessResponse(PushService.getAppContext(), reqMsg);
            // Error info is reported only when dispatch returned a result and the task's triggered
            // value is 0.
            if (!(responseMsg == null || wiseTask.getTriggered() != 0)) {
                AwarenessReportBuilder.reportErrorInfo(reqMsg, responseMsg);
            }
            // The task is marked triggered even when dispatch returned null; expiry is passed in
            // seconds.
            WiseTaskRouter.markTriggeredWithInfo(wiseTask.getTaskId(), TaskValidator.buildTriggerInfo(wiseTask.getCreateTime(), wiseTask.getExpiredTime() / 1000, wiseTask.getTriggerInfo()));
            PushLogger.forceInfoMessage("processMsg end!");
            return;
        }
        if (wiseTask.getTriggered() != 1) {
            AwarenessReportBuilder.sendReportBroadcast(AwarenessReportBuilder.buildTaskReportArray(wiseTask, "37"));
            List<String> taskList = new ArrayList<>();
            taskList.add(wiseTask.getTaskId());
            WiseTaskRouter.markTriggered(taskList);
        }
    }

    private static PushResult handleAwarenessResponse(Context context, PushMessage reqMsg) {
        PushLogger.forceDebug("enter handle awareness message response");
        // An unparsable payload returns null without dispatching.
        if (reqMsg.parsePayload()) {
            PushLogger.info("msgType: " + reqMsg.getMsgType() + " [0:PassBy msg, 1:System notification, 2:normal notification, 3:HCM PassBy msg]");
            return MsgTypeDispatcher.dispatchByMsgType(context, reqMsg.getMsgType(), reqMsg);
        }
        PushLogger.error("reqMsg is invalid");
        return null;
    }
}
