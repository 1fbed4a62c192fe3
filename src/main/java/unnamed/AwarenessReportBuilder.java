/*
 * Builds JSON report records for awareness tasks and pushed messages and hands them, as one
 * serialised array, to NcIntentSender.sendControlInfo for the current user. Each record carries
 * task id, app id, package name, haStorageId, cmd, analyticInfo, awareness type, a biUrl that
 * GrsClient resolves from the country code and haStorageId, and the event id. Records come either
 * from a stored WiseTask through buildTaskReport or from a PushMessage through buildMsgReport,
 * which takes analyticInfo from the message body. reportErrorInfo maps a push result code to an
 * event id, and sendReportBroadcast drops empty arrays.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.huawei.android.pushagent.PushService;
import com.huawei.android.pushagent.database.dao.WiseTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AwarenessReportBuilder {
    private static JSONArray buildArrayForEvent(String eventId, PushMessage message) {
        JSONArray array = new JSONArray();
        array.put(buildMsgReport(eventId, message));
        return array;
    }

    public static void addTaskReport(WiseTask task, String eventId, JSONArray reports) {
        reports.put(buildTaskReport(task, eventId));
    }

    public static void reportTask(String eventId, WiseTask task) {
        JSONArray array = new JSONArray();
        array.put(buildTaskReport(task, eventId));
        sendReportBroadcast(array);
    }

    public static JSONArray buildTaskReportArray(WiseTask task, String eventId) {
        JSONArray array = new JSONArray();
        array.put(buildTaskReport(task, eventId));
        return array;
    }

    private static JSONObject buildMsgReport(String eventId, PushMessage message) {
        JSONObject report = new JSONObject();

        try {
            String haStorageId = message.getHaStorageId();
            report.put("task_id", message.getTaskId());
            report.put("app_id", message.getAppId());
            report.put("pkgName", message.getPkgName());
            report.put("haStorageId", haStorageId);
            // parseAnalyticInfo always returns a two-element array, so reading indexes 0 and 1
            // stays in range even when the body has no msgContent.
            String[] cmdInfo = parseAnalyticInfo(message.getMsgBody());
            report.put("cmd", cmdInfo[0]);
            report.put("analyticInfo", cmdInfo[1]);
            report.put("awarenessType", message.getTaskType());
            report.put("biUrl", GrsClient.getInstance().getUrl(PushConfig.getInstance().getCountryCode(), haStorageId));
            report.put("awaress_event_id", eventId);
        } catch (JSONException e) {
            PushLogger.errorMessage("parse awareness error for create data");
        }

        // On a JSONException the partly filled object is still returned, so a record may lack the
        // keys after the failing one.
        return report;
    }

    public static JSONObject buildTaskReport(WiseTask task, String eventId) {
        JSONObject report = new JSONObject();

        try {
            report.put("awaress_event_id", eventId);
            report.put("task_id", task.getTaskId());
            report.put("app_id", task.getAppId());
            report.put("pkgName", task.getPackageName());
            // haStorageId is turned into a string once, so the record and the biUrl lookup use the
            // same value.
            String haStorageId = String.valueOf(task.getHaStorageId());
            report.put("haStorageId", haStorageId);
            // Task records never carry a command, so cmd is always written as an empty string.
            report.put("cmd", "");
            report.put("analyticInfo", !TextUtils.isEmpty(task.getAnalyticInfo()) ? task.getAnalyticInfo() : "");
            report.put("biUrl", GrsClient.getInstance().getUrl(PushConfig.getInstance().getCountryCode(), haStorageId));
            report.put("awarenessType", task.getTaskType());
            PushLogger.forceDebug("create bi data success.");
        } catch (JSONException e) {
            PushLogger.errorMessage("create bi data failed. eventId:" + eventId);
        }

        // As in buildMsgReport, a failed put still returns the partial record rather than null.
        return report;
    }

    public static void reportErrorInfo(PushMessage message, PushResult result) {
        if (result == null) {
            PushLogger.forceDebug("errorinfo is null");
            return;
        }
        byte resultCode = result.getResultCode();
        String eventId;
        // Result codes 6, 9 and 18 map to event "36", code 22 maps to event "35", and any other
        // code sends nothing. For example, code 9 sends a one-record array for event "36".
        if (resultCode != 6 && resultCode != 9 && resultCode != 18) {
            if (resultCode != 22) {
                return;
            }
            eventId = "35";
        } else {
            eventId = "36";
        }

        sendReportBroadcast(buildArrayForEvent(eventId, message));
    }

    public static void sendReportBroadcast(JSONArray reports) {
        // An empty array is not sent, so callers can pass a batch that may be empty without
        // checking it first.
        if (reports.length() == 0) {
            return;
        }

        Context context = PushService.getAppContext();
        Intent intent = new Intent();
        // The whole array travels as one string extra under awarenessReportData.
        intent.putExtra("awarenessReportData", reports.toString());
        NcIntentSender.sendControlInfo(context, intent, UserIdUtils.getCurrentUserId(), 5);
        PushLogger.forceInfoMessage("Send Broadcast to NC success for report");
    }

    /**
     * Returns the cmd (always empty) and the analyticInfo of the message content.
     */
    public static String[] parseAnalyticInfo(JSONObject msgBody) {
        String[] result = new String[2];
        String analyticInfo;
        try {
            JSONObject msgContent = msgBody.getJSONObject("msgContent");
            // A missing analyticInfo key gives an empty string. A missing or non-object msgContent
            // throws, and that is also turned into an empty string.
            if (msgContent.has("analyticInfo")) {
                analyticInfo = msgContent.optString("analyticInfo");
            } else {
                analyticInfo = "";
            }
        } catch (JSONException e) {
            PushLogger.errorMessage("get cmd failed");
            analyticInfo = "";
        }

        result[0] = "";
        result[1] = analyticInfo;
        return result;
    }
}
