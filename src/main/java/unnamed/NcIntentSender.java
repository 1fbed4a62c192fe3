/*
 * Builds broadcasts aimed at the pushagent package and delivers them to one user. sendControlInfo
 * and sendNotifyInfo stamp the caller's intent with an action, the target package and a type
 * extra. Unless the cached check says the package is already on the doze whitelist, they add it to
 * a temporary whitelist, and then they broadcast. reportLaunchInfo turns the stored launch records
 * into one control broadcast of type 8.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.huawei.android.pushagent.database.dao.PushMsgLaunchAppInfo;

import java.util.List;

public abstract class NcIntentSender {
    /**
     * Changes and sends the passed intent itself, so any action already on it is replaced.
     * Whitelisting comes before sending so the package is already listed when the broadcast goes
     * out; the duration comes from PushConfig.
     */
    public static void sendControlInfo(Context context, Intent intent, int userId, int controlType) {
        intent.setAction("com.huawei.android.push.intent.NC_CONTROL_INFO");
        intent.setPackage("com.huawei.android.pushagent");
        intent.putExtra("control_type", controlType);
        PushLogger.info("control info send to nc, type:" + controlType);
        if (!DozeWhitelistHelper.isNcInDozeWhitelistCached()) {
            DozeWhitelistHelper.addDozeTempWhitelist(
                    "com.huawei.android.pushagent", PushConfig.getInstance().getDozeWhitelistDuration());
        }
        PushUtils.sendBroadcastToUser(context, intent, userId);
    }

    /**
     * Same steps as sendControlInfo, but with the PUSH action and the type stored under
     * "notifyType" instead of "control_type".
     */
    public static void sendNotifyInfo(Context context, Intent intent, int userId, int notifyType) {
        intent.setAction("com.huawei.intent.action.PUSH");
        intent.setPackage("com.huawei.android.pushagent");
        intent.putExtra("notifyType", notifyType);
        PushLogger.info("push notify info send to nc, type:" + notifyType);
        if (!DozeWhitelistHelper.isNcInDozeWhitelistCached()) {
            DozeWhitelistHelper.addDozeTempWhitelist(
                    "com.huawei.android.pushagent", PushConfig.getInstance().getDozeWhitelistDuration());
        }
        PushUtils.sendBroadcastToUser(context, intent, userId);
    }

    /**
     * Sends the stored launch info to nc and then clears the launch info table.
     * @param context application context
     */
    public static void reportLaunchInfo(Context context) {
        // When push is unavailable the records are deleted without being sent, so they are never
        // reported.
        if (!ProcessUtils.isPushAvailable(context)) {
            DbUtils.deleteTable(new PushMsgLaunchAppInfo().getDefaultTableName());
            return;
        }
        List<PushMsgLaunchAppInfo> pushMsgLaunchAppInfos = DbUtils.queryAll(PushMsgLaunchAppInfo.class);
        if (pushMsgLaunchAppInfos == null || pushMsgLaunchAppInfos.isEmpty()) {
            PushLogger.forceInfoMessage("No launch info need report");
            return;
        }

        // Each row becomes one Bundle at the same index, with createTime written as a decimal
        // string. For example, three rows give a three-element array sent under "campaignExt".
        int listSize = pushMsgLaunchAppInfos.size();
        Bundle[] bundles = new Bundle[listSize];
        for (int index = 0; index < listSize; index++) {
            PushMsgLaunchAppInfo pushMsgLaunchAppInfo = pushMsgLaunchAppInfos
                    .get(index);
            Bundle mcExt = new Bundle();
            mcExt.putString("biUrl", pushMsgLaunchAppInfo.getBiUrl());
            mcExt.putString("campaignExt", pushMsgLaunchAppInfo.getMsgExt());
            mcExt.putString("launchTime", String.valueOf(pushMsgLaunchAppInfo.getCreateTime()));
            bundles[index] = mcExt;
        }

        Intent intent = new Intent("com.huawei.android.push.intent.NC_CONTROL_INFO");
        intent.putExtra("campaignExt", bundles);
        NcIntentSender.sendControlInfo(context, intent, UserIdUtils.getCurrentUserId(), 8);
        // The table is cleared only after the send call returns, so an exception while sending
        // leaves the rows for the next call.
        DbUtils.deleteTable(new PushMsgLaunchAppInfo().getDefaultTableName());
    }
}
