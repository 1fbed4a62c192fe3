/*
 * Handles self-show push messages from validation through delivery. handleSelfShow first calls
 * replaceWithHmsPkg and TokenManager.fillTokenFromDb. It then runs the permission, campaign,
 * consent, token, display, account and zone checks in order, stopping at the first failure with
 * its code in the PushResult. Sticky messages go to the push agent as a notifyType 2 broadcast
 * whose payload comes from buildStickyInfo. Others go through sendToNotificationCenter, which may
 * hand the message to the app's foreground message service, cache a campaign message, use passby,
 * or send it as self-show.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.text.TextUtils;

import com.huawei.android.pushagent.database.dao.Profile;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SelfShowHandler extends BaseMessageHandler {
    public static PushResult handleSelfShow(Context context, PushMessage pushMessage) {
        int tokenCheckSkipped = 0;
        PushResult state = new PushResult();
        state.setResultCode((byte) 0);
        if (!PushUtils.isUserUnlocked()) {
            state.setResultCode((byte) -102);
            return state;
        } else {
            // These two calls run before any check, so every check below sees the message as they
            // leave it.
            replaceWithHmsPkg(context, pushMessage);
            TokenManager.fillTokenFromDb(pushMessage);
            if (!checkMessagePermission(context, pushMessage, state)) {
                return state;
            }
            if (!checkCampaign(pushMessage, state)) {
                return state;
            }
            // Messages with hasFlag4 need consent enabled for the package and user, otherwise the
            // code is 112.
            if (pushMessage.hasFlag4() && !ConsentManager.isEnabled(pushMessage.getPkgName(), pushMessage.getUserId())) {
                state.setResultCode((byte) 112);
                return state;
            } else if (TextUtils.isEmpty(pushMessage.getSubjectId()) && PushConfig.getInstance().isTokenCheckSkipped(pushMessage.getPkgName())) {
                tokenCheckSkipped = 1;
            }
            if (tokenCheckSkipped == 0 && !checkTokenCheck(pushMessage, true, state)) {
                return state;
            }
            if (!checkDisplayConditions(context, pushMessage, state) || !verifyAccount(state, pushMessage)) {
                return state;
            }
            // The revoke id is set before checkZoneMessage, so a zone rejection still returns it.
            if (pushMessage.getNotifyType() == 0) {
                state.setRevokeNotifyId(pushMessage.generateNotifyId());
            }
            if (!checkZoneMessage(context, pushMessage, state)) {
                return state;
            }
            // Sticky messages bypass sendToNotificationCenter, including its foreground-service
            // route.
            if (pushMessage.isSticky()) {
                sendStickyMessage(context, pushMessage, state);
                return state;
            }
            sendToNotificationCenter(context, pushMessage, state);
            return state;
        }
    }

    /**
     * Unless foregroundShow is 1, an app with a message service whose process is in the foreground
     * gets the message through NotificationSender. That path returns before click-action
     * validation, the quota check, campaign caching and passby.
     */
    private static void sendToNotificationCenter(Context context, PushMessage pushMessage, PushResult state) {
        String pkgName = pushMessage.getPkgName();
        if (!isForegroundShow(pushMessage)) {
            ServiceInfo serviceInfo = ServiceIntentHelper.getHmsMessageService(context, pkgName, pushMessage.getUserId());
            boolean directBootAware = false;
            // 0: no message service, 1: message service, 2: direct boot aware message service
            int receiverType = 0;
            if (serviceInfo != null) {
                if (serviceInfo.directBootAware) {
                    directBootAware = true;
                }
                receiverType = directBootAware ? 2 : 1;
            }
            // Example: a direct-boot-aware service gives receiverType 2, a plain one gives 1. With
            // no service, receiverType stays 0 and the notification path is used even if the
            // process is in the foreground.
            if (receiverType != 0 && PushUtils.isProcessForeground(context, pkgName, pushMessage.getUserId())) {
                NotificationSender.sendNotificationMessage(context, state, pushMessage, receiverType);
                return;
            }
        }
        // On failure the validator's code stays in state and nothing is shown.
        if (!ClickActionValidator.validateClickAction(context, pushMessage, state)) {
            PushLogger.error("NC message is invalid, can not display.");
        } else if (!pushMessage.isMsgTypeOne() && pushMessage.isNotFlag7()
                && NotificationRightChecker.checkAndCountMsg(pushMessage.getUserId(), pushMessage.getPkgName(), pushMessage.getQuota())) {
            // checkAndCountMsg is called only for messages that are not msg type one and pass
            // isNotFlag7, because of short-circuiting; a true return gives -103.
            state.setResultCode((byte) -103);
        } else if (CampaignMsgManager.cacheCampaignMsg(context, pushMessage, state)) {
            // When cacheCampaignMsg returns true the message is held and not sent now; its code
            // stays as that call left it.
            PushLogger.forceInfoMessage("campaign msg is send to nc cached.");
        } else {
            boolean isPassMode = PassbyManager.getInstance().isPassbyEnabled(pkgName, 2);
            if (!isPassMode) {
                // Clearing logBuilder drops text left over from any earlier use of the same
                // builder.
                logBuilder.setLength(0);
                logBuilder.append("send selfshow msg to NC to display, pkgName:").append(pkgName);
                logBuilder.append(",msgID:").append(pushMessage.getMcMsgId());
                logBuilder.append(",haStorageId:").append(pushMessage.getHaStorageId());
                logBuilder.append(",userId:").append(pushMessage.getUserId());
                logBuilder.append(",subjectId:").append(pushMessage.getSubjectId());
                logBuilder.append(",channel:").append(pushMessage.getTag());
                PushLogger.info(logBuilder.toString());
                StatisticsReporter.reportEvent(19, StatisticsReporter.buildEventInfo(pushMessage.getMcMsgId(), pushMessage.getPkgName(), pushMessage.getMsgType()));
                if (pushMessage.getBusinessType() > 0) {
                    // Only messages with a positive business type get revoke action 7.
                    state.setRevokeAction(7);
                }
                sendSelfShow(context, pushMessage);
            } else {
                PassbyManager.getInstance().passby(pushMessage, state);
            }
        }
    }

    /**
     * An empty profileId passes. Otherwise its SHA-256 hash, with package, formatted user id and
     * subject id, finds a stored profile that must have state "0". No profile gives -112 and any
     * other state gives -111.
     */
    private static boolean verifyAccount(PushState state, PushMessage pushMessage) {
        String profileId = pushMessage.getProfileId();
        if (TextUtils.isEmpty(profileId)) {
            PushLogger.forceInfoMessage("accountVerify profileId is empty.");
            return true;
        }
        PushLogger.forceDebug("accountVerify.");
        String pkgName = pushMessage.getPkgName();
        String userId = UserIdUtils.formatUserId(pushMessage.getUserId());
        String subjectId = pushMessage.getSubjectId();
        profileId = Sha256Utils.sha256(profileId);
        // When the database is supported, only its first row decides and the key-value store below
        // is not read.
        if (AppContext.getInstance().isDatabaseSupported()) {
            List<Profile> list = ProfileDao.queryProfiles(pkgName, userId, subjectId, profileId);
            if (list == null || list.isEmpty()) {
                state.setResultCode((byte) -112);
                return false;
            } else if (list.get(0).getState().equals("0")) {
                return true;
            } else {
                state.setResultCode((byte) -111);
                return false;
            }
        }
        // The stored value is split on "/" and its second field must be "0". Example: "x/0"
        // passes, "x/1" and "x/" give -111, and "x" throws on index 1, which also gives -111.
        String key = pkgName + "/" + userId + "/" + subjectId + "/" + profileId;
        String value = ProfileSpStore.getInstance().getStringOrEmpty(key);
        if (TextUtils.isEmpty(value)) {
            state.setResultCode((byte) -112);
            return false;
        }
        try {
            if (!value.split("/", -1)[1].equals("0")) {
                state.setResultCode((byte) -111);
                return false;
            }
        } catch (IndexOutOfBoundsException e) {
            state.setResultCode((byte) -111);
            return false;
        }
        return true;
    }

    /**
     * Messages without campaign info pass at once. The checks then run in order: ink screen pad
     * gives 31, an invalid campaign gives -110, and the restricted-device rules give 31. A
     * campaign type one message gives 31 when campaigns are disabled. Msg type one messages then
     * pass, and all others face the shield and bit checks.
     */
    private static boolean checkCampaign(PushMessage pushMessage, PushState state) {
        if (pushMessage.getCampaignInfo() == null) {
            return true;
        }
        if (ProcessUtils.isInkScreenPad()) {
            PushLogger.forceDebug("ink screen pad not support campaign msg");
            state.setResultCode((byte) 31);
            return false;
        }
        if (!pushMessage.isCampaignValid()) {
            PushLogger.errorMessage("campaign msg is invalid");
            state.setResultCode((byte) -110);
            return false;
        }
        if (DeviceFeature.isCampaignRestricted()) {
            if (pushMessage.hasMsgCtrlBit0()) {
                state.setResultCode((byte) 31);
                return false;
            } else if (pushMessage.isSticky() && !pushMessage.isMsgTypeOne() && !BitUtil.isBitSet(PushConfig.getInstance().getHmCustomFeature(), 1)) {
                state.setResultCode((byte) 31);
                return false;
            }
        }
        if (pushMessage.isCampaignTypeOne() && !CampaignMsgManager.isCampaignEnabled()) {
            PushLogger.errorMessage("not support form msg");
            state.setResultCode((byte) 31);
            return false;
        } else if (pushMessage.isMsgTypeOne()) {
            return true;
        } else {
            if (pushMessage.isShieldCheckRequired() && CampaignShield.isShielded()) {
                state.setResultCode((byte) -107);
                return false;
            }
            int msgCtrlBit23 = pushMessage.getMsgCtrlBits23();
            int flagBit23 = BitUtil.getBits(pushMessage.getFlags(), 1, 2);
            // Example: both values 2 gives -104, both 1 gives 5, and any other pair such as 1 and
            // 2 passes.
            if (msgCtrlBit23 == 2 && flagBit23 == 2) {
                state.setResultCode((byte) -104);
                return false;
            } else if (msgCtrlBit23 != 1 || flagBit23 != 1) {
                return true;
            } else {
                state.setResultCode((byte) 5);
                return false;
            }
        }
    }

    /**
     * Order: missing sticky support or a push agent below the minimum version gives 31. A current
     * user id or revoke user id other than 0 gives -106. A failed click-action check keeps the
     * validator's code. Only a message that passes all three gets revoke action 6 and the
     * broadcast.
     */
    private static void sendStickyMessage(Context context, PushMessage pushMessage, PushResult state) {
        if (!DeviceFeature.isStickySupported() || PackageHelper.getPushAgentVersionCode() < 110109300L) {
            state.setResultCode((byte) 31);
        } else if (UserIdUtils.getCurrentUserId() != 0 || pushMessage.getRevokeUserId() != 0) {
            state.setResultCode((byte) -106);
        } else if (ClickActionValidator.validateClickAction(context, pushMessage, state)) {
            state.setRevokeAction(6);
            Intent intent = new Intent("com.huawei.intent.action.PUSH");
            intent.putExtra("notifyType", 2);
            putCampaignExtras(pushMessage, intent, 0);
            intent.putExtra("notifyMsgInfo", buildStickyInfo(context, pushMessage).toString());
            intent.setPackage("com.huawei.android.pushagent");
            if (!DozeWhitelistHelper.isNcInDozeWhitelistCached()) {
                DozeWhitelistHelper.addDozeTempWhitelist("com.huawei.android.pushagent", PushConfig.getInstance().getDozeWhitelistDuration());
            }
            PushUtils.sendBroadcastToUser(context, intent, pushMessage.getUserId());
        } else {
            PushLogger.error("Sticky message is invalid, can not display.");
        }
    }

    /**
     * A JSONException from any put is logged and the object is returned with only the keys added
     * before it. The channel random id here uses the message priority, while the live path uses 0.
     * hms_pkg is added only for packages PkgFilter treats as HMS packages.
     */
    private static JSONObject buildStickyInfo(Context context, PushMessage pushMessage) {
        JSONObject msgInfo = new JSONObject();
        try {
            msgInfo.put("selfshow_info", pushMessage.getMsgBody().toString());
            msgInfo.put("selfshow_msgid", pushMessage.getMcMsgId());
            msgInfo.put("device_id", PushUtils.getDeviceIdForReport(context));
            msgInfo.put("haStorageId", pushMessage.getHaStorageId());
            msgInfo.put("biUrl", GrsClient.getInstance().getUrl(PushConfig.getInstance().getCountryCode(), pushMessage.getHaStorageId()));
            msgInfo.put("nc_channel_random_id", RandomIdUtils.getChannelRandomId(pushMessage.getPkgName(), pushMessage.getPriority()));
            msgInfo.put("thirdFlag", PushConfig.getInstance().getThirdFlag(pushMessage.getHaStorageId()));
            msgInfo.put("feature_version", pushMessage.getNotifyType());
            msgInfo.put("media_verify_publickey", PushConfig.getInstance().getMediaVerifyPublicKey());
            if (PkgFilter.isHmsPackage(pushMessage.getPkgName())) {
                msgInfo.put("hms_pkg", PackageHelper.getHostPackageName(context));
            }
            msgInfo.put("belongId", PushConfig.getInstance().getBelongId());
            msgInfo.put("hmCustomFeature", PushConfig.getInstance().getHmCustomFeature());
        } catch (JSONException e) {
            PushLogger.error("get notify msg failed:", e);
        }
        return msgInfo;
    }

    private static boolean isForegroundShow(PushMessage pushMessage) {
        // Only the value 1 counts; any other value, including an unset one, takes the
        // foreground-service check.
        return pushMessage.getForegroundShow() == 1;
    }
}
