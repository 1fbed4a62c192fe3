/*
 * Builds the payload of a broadcast from LiveReportInfo records, one JSON object per record, in
 * list order, all inside a single array.
 */
package unnamed;

import com.huawei.android.pushagent.database.dao.LiveReportInfo;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Turns stored live-notification reports into the JSON text of the LIVE_REPORT_INFO broadcast.
 */
public final class LiveReportConverter {
    private LiveReportConverter() {
    }

    /**
     * One object per report, keyed by the LiveReportInfo field names; null strings are left out.
     */
    public static String toJson(List<LiveReportInfo> reports) throws JSONException {
        JSONArray array = new JSONArray();
        // A null list throws NullPointerException before any output; an empty list gives "[]".
        for (LiveReportInfo info : reports) {
            JSONObject item = new JSONObject();
            item.putOpt("pkgName", info.getPkgName());
            // put writes the non-string fields for every report, whatever their values.
            item.put("notifyId", info.getNotifyId());
            item.putOpt("mcMsgId", info.getMcMsgId());
            item.putOpt("clientMsgId", info.getClientMsgId());
            item.put("reportType", info.getReportType());
            item.put("operation", info.getOperation());
            item.put("type", info.getType());
            item.put("capsuleType", info.getCapsuleType());
            item.put("externalType", info.getExternalType());
            item.put("extendType", info.getExtendType());
            item.put("version", info.getVersion());
            item.put("deleteReason", info.getDeleteReason());
            item.putOpt("liveEvent", info.getLiveEvent());
            item.put("resultCode", info.getResultCode());
            item.putOpt("errorMsg", info.getErrorMsg());
            item.put("timeStamp", info.getTimeStamp());
            array.put(item);
        }
        // The result is compact text with no added whitespace.
        return array.toString();
    }
}
