/*
 * Checks that a push message's click action, found at msgBody.msgContent.psContent, is well formed
 * before the message is shown. validateClickAction walks the nested JSON and checks cmd against
 * ClickActionTypes. It then requires the key that cmd needs through hasRequiredParam, and for
 * "cosa" messages that are not campaign type one it asks canStartInnerActivity about the target
 * activity. Each failure writes a result code into the caller's PushState and returns false, so
 * callers test the boolean and read the code from the state.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.text.TextUtils;

import java.net.URISyntaxException;
import java.util.List;

import org.json.JSONObject;

public class ClickActionValidator {
    /**
     * Returns false only when the first resolved activity belongs to appPackageName and declares a
     * permission. An unparsable URI, a missing action, no match or a package mismatch all return
     * true and let the click through.
     */
    private static boolean canStartInnerActivity(Context context, JSONObject param) {
        String intentUri = param.optString("intentUri");
        Intent intent = null;
        // intentUri takes priority; the "acn" action string is read only when intentUri is empty.
        if (!TextUtils.isEmpty(intentUri)) {
            try {
                intent = Intent.parseUri(intentUri, 0);
            } catch (URISyntaxException e) {
                PushLogger.error("Intent parseUri URISyntaxException");
            } catch (Exception e) {
                PushLogger.error("Intent parseUri Exception ", e);
            }
        } else {
            String action = param.optString("acn");
            if (TextUtils.isEmpty(action)) {
                return true;
            }
            intent = new Intent(action);
        }
        if (intent == null) {
            return true;
        }
        // Only the first resolve result is inspected below.
        List<ResolveInfo> ris = AdapterFactory.getAdapter().queryActivities(context, intent);
        if (ris == null || ris.size() <= 0) {
            PushLogger.warn("not found this inner activity.");
            return true;
        }
        String appPkgName = param.optString("appPackageName");
        if (ris.get(0).activityInfo == null || !appPkgName.equals(ris.get(0).activityInfo.packageName)) {
            PushLogger.error("inner activity info is null.");
            return true;
        } else if (TextUtils.isEmpty(ris.get(0).activityInfo.permission)) {
            return true;
        } else {
            PushLogger.error("Push don't have the permission to open this activity");
            return false;
        }
    }

    /**
     * Any cmd other than "app", "cosa" or "url" gives false here.
     */
    private static boolean hasRequiredParam(JSONObject param, String cmd) {
        if ("app".equals(cmd) || "cosa".equals(cmd)) {
            return param.has("appPackageName");
        }
        if ("url".equals(cmd)) {
            return param.has("url");
        }
        return false;
    }

    public static boolean validateClickAction(Context context, PushMessage pushMessage, PushState state) {
        JSONObject msgContent = pushMessage.getMsgBody().optJSONObject("msgContent");
        if (msgContent == null) {
            PushLogger.error("no msg content:" + pushMessage.getPkgName());
            state.setResultCode((byte) -110);
            return false;
        }
        JSONObject psContent = msgContent.optJSONObject("psContent");
        if (psContent == null) {
            PushLogger.error("no psContent:" + pushMessage.getPkgName());
            state.setResultCode((byte) -110);
            return false;
        }
        JSONObject param = psContent.optJSONObject("param");
        if (param == null) {
            PushLogger.error("no param content:" + pushMessage.getPkgName());
            state.setResultCode((byte) -110);
            return false;
        }
        // cmd comes from psContent, not from param; optString yields "" when it is absent, and
        // that value goes to isSupported.
        String cmd = psContent.optString("cmd");
        if (!ClickActionTypes.isSupported(cmd)) {
            PushLogger.error("click action invalid: " + cmd);
            state.setResultCode((byte) -109);
            return false;
        } else if (hasRequiredParam(param, cmd)) {
            // The activity permission check runs only for "cosa" and is skipped for campaign type
            // one messages, so those cannot get -108.
            if (!pushMessage.isCampaignTypeOne() && "cosa".equals(cmd) && !canStartInnerActivity(context, param)) {
                PushLogger.error("no permission to start inner app activity");
                state.setResultCode((byte) -108);
                return false;
            }
            return true;
        } else {
            PushLogger.error("psContent.param invalid");
            state.setResultCode((byte) -110);
            return false;
        }
    }
}
