/*
 * Static checks and delivery steps for a downlink push message, inherited by MessageDispatcher.
 * Each check takes the message and a PushState or PushResult, writes a byte result code as it
 * decides, and returns false to stop the caller at that point. Delivery takes one of three paths:
 * a self-show broadcast to the push agent package, a passby broadcast straight to the target app,
 * or starting the app's messaging service, with the message cached when the app cannot be reached.
 * The notification-channel checks read, and also fill, a per-package, per-user, per-priority
 * switch cache. The static logBuilder is shared by the log lines here.
 */
package unnamed;

import android.app.NotificationChannel;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Pair;

import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseMessageHandler {
    /**
     * Every use in this class clears it with setLength(0) before appending, so no text carries
     * over from one log line to the next.
     */
    public static final StringBuilder logBuilder = new StringBuilder(256);

    public static void sendSelfShow(Context context, PushMessage pushMessage) {
        sendSelfShowMsg(context, pushMessage, 0);
    }

    /**
     * acDisplayMode is passed on in the campaign info, and sendSelfShow passes 0. The
     * broadcast goes to the push agent package, not the target app, and the body and token are
     * sent as UTF-8 bytes.
     */
    public static void sendSelfShowMsg(Context context, PushMessage pushMessage, int acDisplayMode) {
        PushLogger.forceDebug("try to send selfshow msg to NC");
        Intent intent = new Intent("com.huawei.intent.action.PUSH");
        // The body is the JSON message body written out as text. getBytes is called on the token
        // directly, so the token must not be null here.
        intent.putExtra("selfshow_info", pushMessage.getMsgBody().toString().getBytes(StandardCharsets.UTF_8));
        intent.putExtra("selfshow_token", pushMessage.getToken().getBytes(StandardCharsets.UTF_8));
        // Task id, app id and awareness type are added together, and only when a task id is
        // present.
        if (!TextUtils.isEmpty(pushMessage.getTaskId())) {
            intent.putExtra("task_id", pushMessage.getTaskId());
            intent.putExtra("app_id", pushMessage.getAppId());
            intent.putExtra("awarenessType", pushMessage.getTaskType());
        }
        if (!TextUtils.isEmpty(pushMessage.getDisplayTime())) {
            intent.putExtra("selfshow_displaytime", pushMessage.getDisplayTime());
        }
        intent.putExtra("belongId", PushConfig.getInstance().getBelongId());
        intent.putExtra("thirdFlag", PushConfig.getInstance().getThirdFlag(pushMessage.getHaStorageId()));
        intent.putExtra("profileId", pushMessage.getProfileId());
        // putSelfShowExtras also sets the target package and the flags. Campaign extras go in
        // after it and are left out without notice when the campaign is not valid.
        putSelfShowExtras(context, pushMessage, intent);
        putCampaignExtras(pushMessage, intent, acDisplayMode);
        // This is added only for packages that PkgFilter matches. Otherwise the intent carries no
        // host package extra.
        if (PkgFilter.isHmsPackage(pushMessage.getPkgName())) {
            intent.putExtra("hms_pkg", PackageHelper.getHostPackageName(context));
        }
        // The temporary doze whitelist entry for the push agent is requested before sending, and
        // only when the cached check says it is not already whitelisted.
        if (!DozeWhitelistHelper.isNcInDozeWhitelistCached()) {
            DozeWhitelistHelper.addDozeTempWhitelist("com.huawei.android.pushagent", PushConfig.getInstance().getDozeWhitelistDuration());
        }
        // The broadcast is sent as the message's user, not as the calling user.
        PushUtils.sendBroadcastToUser(context, intent, pushMessage.getUserId());
    }

    /**
     * Fills the extras and routing that every self-show broadcast shares. The report URL is
     * resolved from the configured country code and the message's storage id. The channel random
     * id comes from the package name and the priority.
     */
    static void putSelfShowExtras(Context context, PushMessage pushMessage, Intent intent) {
        intent.putExtra("selfshow_msgid", pushMessage.getMcMsgId());
        intent.putExtra("device_id", PushUtils.getDeviceIdForReport(context));
        intent.putExtra("haStorageId", pushMessage.getHaStorageId());
        intent.putExtra("biUrl", GrsClient.getInstance().getUrl(PushConfig.getInstance().getCountryCode(), pushMessage.getHaStorageId()));
        intent.putExtra("nc_channel_random_id", RandomIdUtils.getChannelRandomId(pushMessage.getPkgName(), pushMessage.getPriority()));
        intent.putExtra("businessType", pushMessage.getBusinessType());
        intent.putExtra("feature_version", pushMessage.getNotifyType());
        intent.putExtra("media_verify_publickey", PushConfig.getInstance().getMediaVerifyPublicKey());
        intent.putExtra("hmCustomFeature", PushConfig.getInstance().getHmCustomFeature());
        intent.setFlags(268435488);
        // Limits the broadcast to the push agent package, so the target app never receives this
        // intent directly.
        intent.setPackage("com.huawei.android.pushagent");
    }

    /**
     * Decides whether the app may be woken. A message with start flag 1, or one whose app process
     * is already running for that user, goes straight to startRemoteMessageService. Otherwise the
     * app must be in the power whitelist and must not have associated startup disabled. If either
     * condition fails, the message is cached and code 27 is written. Example: start flag 0,
     * process stopped, package whitelisted and startup allowed still leads to a start attempt.
     */
    static void checkStartPermission(Context context, PushMessage pushMessage, PushState pushState, String serviceName) {
        if (!(pushMessage.getStartFlag() == 1 || PushUtils.isProcessRunning(context, pushMessage.getPkgName(), pushMessage.getPkgName(), pushMessage.getUserId()))) {
            if (!PassbyManager.getInstance().isInPowerWhiteList(pushMessage.getPkgName()) || ForbidListStore.getInstance().isAssocStartupDisabled(pushMessage.getPkgName())) {
                PushLogger.info("app not in power white list or disabling associated startup, cache msg.");
                CachedMessageManager.saveMessage(pushMessage);
                pushState.setResultCode((byte) 27);
                return;
            }
            // Falls through to the service start below even though the message flag does not ask
            // for one.
            PushLogger.forceInfoMessage("app not running and msg flag not allow start, try start app.");
        }
        startRemoteMessageService(context, pushMessage, pushState, serviceName);
    }

    /**
     * Schedules a delayed CHECK_SERVICE intent addressed to this app's own package. It only does
     * so for one fixed target package and only when the config enables it.
     * startRemoteMessageService calls it after a successful forced start of a category 1 message.
     */
    private static void startCheckService(Context context, PushMessage pushMessage, String serviceName) {
        if (pushMessage.getPkgName().equals("com.huawei.meetime") && PushConfig.getInstance().isCheckServiceEnabled()) {
            Intent intent = new Intent("com.huawei.push.intent.CHECK_SERVICE");
            intent.setPackage(context.getPackageName());
            intent.putExtra("mcMsgId", pushMessage.getMcMsgId());
            intent.putExtra("PkgName", pushMessage.getPkgName());
            intent.putExtra("msgType", pushMessage.getMsgType());
            intent.putExtra("serviceName", serviceName);
            AlarmScheduler.setDelayNotifyService(context, intent, PushConfig.getInstance().getCheckServiceDelay());
        }
    }

    /**
     * If PassbyManager does not intercept this package and message type, the broadcast goes out at
     * once and the result is 0. Otherwise PassbyManager takes the message and sets the result
     * itself.
     */
    static void dispatchPassby(Context context, PushMessage pushMessage, String msgBody, PushResult pushResult) {
        if (!PassbyManager.getInstance().isPassbyIntercepted(pushMessage.getPkgName(), pushMessage.getMsgType())) {
            sendPassbyBroadcast(context, pushMessage, msgBody);
            pushResult.setResultCode((byte) 0);
            return;
        }
        PassbyManager.getInstance().handlePassbyMessage(pushMessage, pushResult);
    }

    /**
     * Only state 2 is written to the switch cache, as a closed channel for the message's priority.
     * States 0 and 1 leave the cache as it is.
     */
    private static void cacheChannelState(PushMessage msg, int state) {
        if (state == 2) {
            SwitchCacheManager.getInstance().saveChannelClosed(msg.getPkgName(), msg.getUserId(), msg.getPriority());
        }
    }

    /**
     * Adds campaign data to a self-show intent when the message carries a valid campaign. With
     * tokenType 0 (the default is 1 when the key is absent), the app token comes from the message
     * group, or from TokenManager when there is no group, and sentId is the SHA-256 of the push
     * token. Any other tokenType sends the push token itself and no sentId. checkId is the SHA-256
     * of campaignId, an underscore and the push token; for example, campaign "c1" and token "t"
     * hash "c1_t".
     */
    static void putCampaignExtras(PushMessage pushMessage, Intent intent, int acDisplayMode) {
        try {
            if (!pushMessage.isCampaignValid()) {
                return;
            }
            JSONObject campaignInfo = pushMessage.getCampaignInfo();
            String appToken;
            String sentId;
            if (campaignInfo.optInt("tokenType", 1) == 0) {
                if (TextUtils.isEmpty(pushMessage.getGroup())) {
                    appToken = TokenManager.getToken(pushMessage.getPkgName(), pushMessage.getUserId(), pushMessage.getSubjectId());
                } else {
                    appToken = pushMessage.getGroup();
                }
                // An empty app token on a message that is not blocked saves or refreshes the
                // receipt time and marks a receipt as pending in AppContext. The campaign info is
                // still sent afterwards.
                if (TextUtils.isEmpty(appToken) && pushMessage.isNotBlocked()) {
                    saveReceipt(pushMessage);
                    AppContext.getInstance().setReceiptPending(true);
                } else if (appToken.length() == 32) {
                    appToken = "00000000000000000000000000000000";
                }
                sentId = Sha256Utils.sha256(pushMessage.getToken());
            } else {
                String token = pushMessage.getToken();
                sentId = null;
                appToken = token;
            }
            campaignInfo.putOpt("app_token", appToken);
            campaignInfo.putOpt("checkId", Sha256Utils.sha256(campaignInfo.optString("campaignId") + "_" + pushMessage.getToken()));
            if (!TextUtils.isEmpty(sentId)) {
                campaignInfo.putOpt("sentId", sentId);
            }
            // The report and material URLs are both resolved for the configured country code
            // before they are added next to the display mode, pull interval and feature flags.
            String countryCode = PushConfig.getInstance().getCountryCode();
            String reportEventUrl = GrsClient.getInstance().getUrl(countryCode, "reportEventUrl");
            String materialUrl = GrsClient.getInstance().getUrl(countryCode, "campaignMaterialUrl");
            campaignInfo.putOpt("report_event_urls", reportEventUrl);
            campaignInfo.putOpt("acDisplayMode", acDisplayMode);
            campaignInfo.put("pullCampaignInterval", PushConfig.getInstance().getPullCampaignInterval());
            campaignInfo.put("campaignMaterialUrl", materialUrl);
            campaignInfo.put("isDisplayCloseIcon", PushConfig.isFeatureEnabled(6));
            campaignInfo.put("hmCustomFeature", PushConfig.getInstance().getHmCustomFeature());
            intent.putExtra("campaignInfo", campaignInfo.toString());
            intent.putExtra("subject", pushMessage.getSubjectId());
        } catch (Exception e) {
            PushLogger.forceError("parse billing msg info error.", e);
        }
    }

    /**
     * If the app is installed for the message's user, the message passes when it is campaign type
     * one, lacks control bit 0, has bit 0 with a valid campaign, or passes checkUserRegistration.
     * If the app is not installed, the message may be redirected instead. That needs control bit
     * 64 set, a current user different from the message's user, and the app installed for the
     * current user. In that case the message's user id is rewritten.
     */
    static boolean checkMessagePermission(Context context, PushMessage pushMessage, PushState pushState) {
        if (checkAppUserState(context, pushState, pushMessage.getPkgName(), pushMessage.getUserId())) {
            return pushMessage.isCampaignTypeOne() || !pushMessage.hasMsgCtrlBit0() || (pushMessage.hasMsgCtrlBit0() && pushMessage.isCampaignValid()) || checkUserRegistration(pushMessage, pushState);
        }
        boolean closeTokenCheck = (pushMessage.getControl() & 64) == 64;
        int currentUserId = UserIdUtils.getCurrentUserId();
        if (pushMessage.getUserId() == currentUserId || !closeTokenCheck || !checkAppUserState(context, pushState, pushMessage.getPkgName(), currentUserId)) {
            return false;
        }
        // Setting 0 clears the 2 or 29 written by the first checkAppUserState call. Example: a
        // message for user 10 with control 0x40, current user 0, and the app missing for user 10
        // but installed for user 0. The code goes from 2 to 0 and the message continues as user 0.
        pushMessage.setUserId(currentUserId);
        pushState.setResultCode((byte) 0);
        return true;
    }

    /**
     * Maps the install check result: 1 passes and writes no code, 0 writes code 2, and any other
     * value writes 29.
     */
    private static boolean checkAppUserState(Context context, PushState pushState, String pkgName, int userId) {
        int resultCode = 2;
        int installState = PushUtils.checkPackageInstalled(context, pkgName, userId);
        if (installState == 1) {
            return true;
        }
        if (installState != 0) {
            resultCode = 29;
        }
        pushState.setResultCode((byte) resultCode);
        return false;
    }

    /**
     * 检查用户是否注册
     */
    private static boolean checkUserRegistration(PushMessage message, PushState pushState) {
        // A user id that is not in the known user list passes here with no further check. Only
        // listed users need the package's form to be registered, and otherwise get code -105.
        if (!PushUtils.getUserIdList().contains(message.getUserId())) {
            return true;
        }
        if (!FormVisibility.isFormRegistered(message.getPkgName())) {
            pushState.setResultCode((byte) -105);
            return false;
        }
        return true;
    }

    /**
     * A user id not in the PushUtils list fails with code 22, unless the close-token-check flag is
     * set. With the flag set, code 24 is written but the check still passes.
     */
    private static boolean checkUserMatch(PushMessage message, PushState pushState, boolean isCloseCheck) {
        if (!PushUtils.getUserIdList().contains(message.getUserId())) {
            if (isCloseCheck) {
                PushLogger.forceInfoMessage("userid not match but display");
                pushState.setResultCode((byte) 24);
                return true;
            } else {
                PushLogger.errorMessage("userid not match");
                pushState.setResultCode((byte) 22);
                return false;
            }
        }
        return true;
    }

    /**
     * 检查token是否匹配
     */
    static boolean checkTokenCheck(PushMessage message, boolean needUserCheck, PushState pushState) {
        // Bit 64 of the control field is passed as the close-token-check flag to both the user
        // match and the token match.
        boolean closeTokenCheck;
        if ((message.getControl() & 64) == 64) {
            closeTokenCheck = true;
        } else {
            closeTokenCheck = false;
        }
        PushLogger.forceInfoMessage("closeTokenCheck: " + closeTokenCheck);
        // With needUserCheck false, only the registration check runs. Otherwise the user match
        // must pass first.
        if (!needUserCheck || checkUserMatch(message, pushState, closeTokenCheck)) {
            return checkRegistration(message, pushState, closeTokenCheck);
        }
        return false;
    }

    /**
     * Builds the explicit MESSAGING_EVENT intent for the target app's service and tries to start
     * it for the message's user. Success writes code 28. A failure on a message with a display
     * time also writes 28 and drops the message. Any other failure caches the message and writes
     * 27.
     */
    static void startRemoteMessageService(Context context, PushMessage pushMessage, PushState pushState, String serviceName) {
        String pkgName = pushMessage.getPkgName();
        Intent intent = new Intent("com.huawei.push.action.MESSAGING_EVENT");
        intent.setPackage(pkgName);
        intent.putExtra("message_type", "received_message");
        intent.putExtra("message_id", pushMessage.getMcMsgId());
        intent.putExtra("message_body", pushMessage.getMsgBody().toString().getBytes(StandardCharsets.UTF_8));
        intent.putExtra("device_token", pushMessage.getToken());
        intent.putExtra("biUrl", GrsClient.getInstance().getUrl(PushConfig.getInstance().getCountryCode(), pushMessage.getHaStorageId()));
        intent.putExtra("thirdFlag", PushConfig.getInstance().getThirdFlag(pushMessage.getHaStorageId()));
        intent.putExtra("subjectId", pushMessage.getSubjectId());
        int categoryType = pushMessage.getCategoryType();
        // The cookie and isPush extras are added only for category 1 messages to one fixed
        // package, and only when the config switch is on.
        if (PushConfig.getInstance().isStartServiceAnalysisEnabled() && "com.huawei.meetime".equals(pkgName) && categoryType == 1) {
            intent.putExtra("cookie", pushMessage.getCookie());
            intent.putExtra("isPush", true);
            PushLogger.forceDebug("start service analysis has been enabled");
        }
        int startFlag = pushMessage.getStartFlag();
        if (startFlag == 1) {
            // A forced start is recorded only when the device supports it and ProcessUtils allows
            // it. force_start itself goes into the intent whenever the flag is 1.
            if (DeviceFeature.isForceStartSupported() && ProcessUtils.isForceStartAllowed(context)) {
                ForceStartManager.recordForceStart(pkgName, categoryType);
            }
            PushLogger.forceDebug("add force start flag");
            intent.putExtra("force_start", true);
        }
        // The last argument is true only for a message with start flag 1 and category 1 or 2.
        Pair<ComponentName, String> startService = ServiceIntentHelper.startService(context, intent, pushMessage.getUserId(), startFlag == 1 && (categoryType == 1 || categoryType == 2));
        // A null component in the returned pair means the start failed.
        if (startService.first == null) {
            PushLogger.warn("start remote message service failed");
            if (!TextUtils.isEmpty(pushMessage.getDisplayTime())) {
                PushLogger.forceWarnMessage("start remote message service failed, zone message discard directly");
                pushState.setResultCode((byte) 28);
                return;
            }
            CachedMessageManager.saveMessage(pushMessage);
            pushState.setResultCode((byte) 27);
            // The failure text is copied to the result only when it contains "##". Otherwise the
            // result keeps code 27 and has no text.
            if (TextUtils.isEmpty(startService.second) || !startService.second.contains("##")) {
                return;
            }
            pushState.setResultText(startService.second);
            return;
        }
        PushLogger.forceDebug("start remote message service success");
        pushState.setResultCode((byte) 28);
        // Only a forced start of a category 1 message takes the wake lock and schedules the
        // delayed service check.
        if (startFlag == 1 && categoryType == 1) {
            WakeLocks.acquireVoipLoop();
            startCheckService(context, pushMessage, serviceName);
        }
    }

    /**
     * Sends the message body straight to the target app as UTF-8 bytes, then logs the send and
     * reports statistics event 18 for it. For the MMS package, the doze temp whitelist is
     * requested before the broadcast is sent.
     */
    public static void sendPassbyBroadcast(Context context, PushMessage pushMessage, String msgBody) {
        Intent intent = new Intent("com.huawei.android.push.intent.RECEIVE");
        // These two packages get a fixed flag value, and all others use the helper's receiver
        // flags. FLAG_INCLUDE_STOPPED_PACKAGES is added to every broadcast.
        intent.addFlags(("com.huawei.hwvoipservice".equals(pushMessage.getPkgName()) || "com.android.mms".equals(pushMessage.getPkgName())) ? Intent.FLAG_RECEIVER_FOREGROUND : AdapterFactory.getAdapter().getIncludeBackgroundFlag());
        intent.setPackage(pushMessage.getPkgName()).putExtra("msg_data", msgBody.getBytes(StandardCharsets.UTF_8)).putExtra("device_token", pushMessage.getToken().getBytes(StandardCharsets.UTF_8)).putExtra("msgIdStr", pushMessage.getMcMsgId()).putExtra("biUrl", GrsClient.getInstance().getUrl(PushConfig.getInstance().getCountryCode(), pushMessage.getHaStorageId())).putExtra("thirdFlag", PushConfig.getInstance().getThirdFlag(pushMessage.getHaStorageId())).putExtra("subjectId", pushMessage.getSubjectId()).addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        if ("com.android.mms".equals(pushMessage.getPkgName())) {
            DozeWhitelistHelper.addDozeTempWhitelist(pushMessage.getPkgName(), PushConfig.getInstance().getDozeWhitelistDuration());
        }
        PushUtils.sendBroadcastToUser(context, intent, pushMessage.getUserId());
        logBuilder.setLength(0);
        logBuilder.append("send passby message broadcast to: ").append(pushMessage.getPkgName());
        logBuilder.append(",msgID:").append(pushMessage.getMcMsgId());
        PushLogger.info(logBuilder.toString());
        StatisticsReporter.reportEvent(18, StatisticsReporter.buildEventInfo(pushMessage.getMcMsgId(), pushMessage.getPkgName(), pushMessage.getMsgType()));
    }

    /**
     * Records the channel id and a checked priority on the message, then gets a channel state.
     * State 0 (no channel) and state 1 allow display, and state 2 refuses it.
     * DeviceFeature.isHigherVersion picks which lookup is used.
     */
    public static boolean checkChannelAllowDisplay(Context context, PushMessage pushMessage) {
        JSONObject msgBody = pushMessage.getMsgBody();
        // optString gives an empty string when channelId is absent, which sends
        // getChannelAllowState down its priority path.
        pushMessage.setTag(msgBody.optString("channelId"));
        if (!msgBody.has("priority")) {
            PushLogger.warn("downlink msg not has priority, use medium priority");
        }
        // An invalid priority falls back to 2. A missing one first reads as 0, so it also becomes
        // 2 unless isValidPriority accepts 0.
        int optInt = msgBody.optInt("priority", 0);
        if (!NotificationStateRecorder.isValidPriority(optInt)) {
            optInt = 2;
        }
        pushMessage.setPriority(optInt);
        logBuilder.setLength(0);
        logBuilder.append("check channel allow display, id: ").append(pushMessage.getTag());
        logBuilder.append(", priority: ").append(pushMessage.getPriority());
        PushLogger.forceInfoMessage(logBuilder.toString());
        int channelAllowState = DeviceFeature.isHigherVersion() ? getChannelAllowState(context, pushMessage) : getChannelSwitchState(context, pushMessage);
        if (channelAllowState == 0) {
            PushLogger.forceInfoMessage("channel not exist, default switch is opened.");
            return true;
        }
        return channelAllowState == 1;
    }

    /**
     * Only messages with a display time are checked here. Expired ones get code 30 and are
     * dropped. Ones that should wait are stored, get code 49 and reschedule the next display. All
     * others pass. A false return means the message must not be routed now.
     */
    static boolean checkZoneMessage(Context context, PushMessage pushMessage, PushState pushState) {
        if (TextUtils.isEmpty(pushMessage.getDisplayTime())) {
            return true;
        }
        if (ZoneMessageScheduler.isDisplayTimeExpired(pushMessage.getDisplayTime(), pushMessage.getMaxDelay())) {
            PushLogger.forceDebug("zone message is expired");
            pushState.setResultCode((byte) 30);
        } else if (ZoneMessageScheduler.shouldCacheZoneMessage(pushMessage)) {
            ZoneMessageScheduler.saveZoneMessage(pushMessage);
            pushState.setResultCode((byte) 49);
            ZoneMessageScheduler.updateNextDisplayTime(context, pushMessage.getDisplayTime());
        } else {
            return true;
        }
        return false;
    }

    /**
     * Runs the checks in a fixed order and stops at the first refusal: the app switch gives 6, the
     * system notification switch gives 9, and the channel gives 18. Example: the app switch passes
     * but the system switch is off, so code 9 is written and the channel is never looked up.
     */
    static boolean checkDisplayConditions(Context context, PushMessage msg, PushResult result) {
        int state;
        if (!checkAppSwitch(msg)) {
            state = 6;
        } else if (!checkNotificationEnabled(msg)) {
            state = 9;
        } else if (checkChannelAllowDisplay(context, msg)) {
            return true;
        } else {
            state = 18;
        }
        result.setResultCode((byte) state);
        return false;
    }

    /**
     * A true answer from isPackageSwitchOn refuses display and marks all of the package's channels
     * for that user as closed in the switch cache.
     */
    private static boolean checkAppSwitch(PushMessage msg) {
        if (AppSwitchManager.getInstance().isPackageSwitchOn(msg.getPkgName(), msg.getUserId())) {
            SwitchCacheManager.getInstance().saveAllChannelsClosed(msg.getPkgName(), msg.getUserId());
            return false;
        }
        return true;
    }

    /**
     * TokenManager makes the decision and may write the result code itself. This method only adds
     * a log line when the token does not match.
     */
    private static boolean checkRegistration(PushMessage message, PushState pushState, boolean closeTokenCheck) {
        if (TokenManager.checkTokenMatch(message, pushState, closeTokenCheck)) {
            return true;
        }
        logBuilder.setLength(0);
        logBuilder.append(message.getPkgName()).append(" is not registered, user id is ").append(message.getUserId());
        PushLogger.info(logBuilder.toString());
        return false;
    }

    /**
     * Used on older platforms. It looks up the single channel whose id is the push agent package
     * name, not the message's own channel. A disabled channel is cached as closed for the
     * message's priority.
     */
    private static int getChannelSwitchState(Context context, PushMessage msg) {
        NotificationChannel channel = NotificationChannelUtils.getChannelById(context, msg.getPkgName(), msg.getUserId(), "com.huawei.android.pushagent");
        if (channel == null) {
            return 0;
        }

        int state = NotificationChannelUtils.isChannelEnabled(channel) ? 1 : 2;
        if (state == 2) {
            SwitchCacheManager.getInstance().saveChannelClosed(msg.getPkgName(), msg.getUserId(), msg.getPriority());
        }

        return state;
    }

    /**
     * When the system switch is off, every channel of the package for that user is marked closed
     * in the switch cache.
     */
    public static boolean checkNotificationEnabled(PushMessage msg) {
        if (NotificationChannelUtils.isSystemSwitchOn(msg.getPkgName(), msg.getUserId())) {
            return true;
        }

        SwitchCacheManager.getInstance().saveAllChannelsClosed(msg.getPkgName(), msg.getUserId());
        return false;
    }

    // Returns 0 when no channel exists, 1 when the channel is enabled, 2 when it is disabled
    private static int getChannelAllowState(Context context, PushMessage msg) {
        // There are three lookup paths. An empty tag uses the channel for the message priority. A
        // tag with the push agent's reserved prefix is rewritten to the priority 2 channel. Any
        // other tag is looked up by id, and falls back to the priority channel when no such
        // channel exists. Each priority lookup asks NotificationStateRecorder first and returns a
        // non-zero cached state at once.
        int switchState;
        int state = 2;
        NotificationChannel channel = null;
        // Set only when the channel was found by priority, because the recorder is keyed by
        // package, user and priority. A channel found by its custom id is never recorded.
        boolean addSwitchRecord = false;

        try {
            String tag = msg.getTag();
            int priority = msg.getPriority();
            String pkgName = msg.getPkgName();
            int userId = msg.getUserId();

            if (TextUtils.isEmpty(tag)) {
                PushLogger.forceInfoMessage("custom channel id is empty, use priority to get channel.");
                switchState = NotificationStateRecorder.getNotificationState(pkgName, userId, priority);
                if (switchState != 0) {
                    PushLogger.forceDebug("get switch state from cache success");
                    cacheChannelState(msg, switchState);
                    return switchState;
                } else {
                    channel = NotificationChannelUtils.getChannel(context, pkgName, userId, priority);
                    addSwitchRecord = true;
                }
            } else if (tag.startsWith("com.huawei.android.pushagent")) {
                PushLogger.warn("custom channel is reserved by PUSH, use low level channel");
                String builtChannelId = NotificationChannelUtils.buildChannelId(2, pkgName);
                JSONObject msgJson = msg.getMsgBody();
                // The body and the message fields are both rewritten, so they agree on the channel
                // id and on priority 2.
                msgJson.put("channelId", builtChannelId);
                msgJson.put("priority", 2);
                msg.setTag(builtChannelId);
                msg.setPriority(2);
                switchState = NotificationStateRecorder.getNotificationState(pkgName, userId, 2);
                if (switchState != 0) {
                    PushLogger.forceDebug("get switch state from cache success");
                    cacheChannelState(msg, switchState);
                    return switchState;
                } else {
                    channel = NotificationChannelUtils.getChannel(context, pkgName, userId, 2);
                    addSwitchRecord = true;
                }
            } else {
                channel = NotificationChannelUtils.getChannelById(context, pkgName, userId, tag);
                if (channel != null) {
                    addSwitchRecord = false;
                } else {
                    PushLogger.forceInfoMessage("custom channel not exist, use priority value get channel.");
                    switchState = NotificationStateRecorder.getNotificationState(pkgName, userId, priority);
                    if (switchState != 0) {
                        PushLogger.forceDebug("get switch state from cache success");
                        cacheChannelState(msg, switchState);
                        return switchState;
                    } else {
                        channel = NotificationChannelUtils.getChannel(context, pkgName, userId, priority);
                        addSwitchRecord = true;
                    }
                }
            }
        } catch (JSONException e) {
            // A JSON error can only come from the reserved-prefix rewrite, which happens before
            // any channel is fetched. The method therefore returns 0 below.
            PushLogger.errorMessage("JSON exception occurs.");
            addSwitchRecord = false;
        }

        // No channel gives 0, which checkChannelAllowDisplay treats as allowed.
        if (channel == null) {
            return 0;
        }

        if (NotificationChannelUtils.isChannelEnabled(channel)) {
            state = 1;
        }

        // The fresh state is stored, so the next message with the same package, user and priority
        // is answered from the cache.
        if (addSwitchRecord) {
            NotificationStateRecorder.recordNotificationState(msg.getPkgName(), msg.getUserId(), msg.getPriority(), state);
            cacheChannelState(msg, state);
        }

        return state;
    }

    /**
     * Static synchronized, so the query-then-insert runs under the class lock and cannot
     * interleave with another saveReceipt call to create two rows for one key. With a database,
     * the row for package, subject and user is inserted, or its time is refreshed. Without one,
     * the time is stored under a key such as "pkg/subject/0".
     */
    private static synchronized void saveReceipt(PushMessage message) {
        PushLogger.forceDebug("save Receipt.");
        if (AppContext.getInstance().isDatabaseSupported()) {
            if(ReceiptDao.queryReceipts(message.getPkgName(), message.getSubjectId(), message.getUserId()).size() == 0) {
                ReceiptDao.insertReceipt(message.getPkgName(), message.getSubjectId(), message.getUserId(), System.currentTimeMillis());
            }
            else {
                ReceiptDao.updateReceiptTime(message.getPkgName(), message.getSubjectId(), message.getUserId(), System.currentTimeMillis());
            }

        }
        else {
            ReceiptSpStore.getInstance().saveReceiptTime(message.getPkgName() + "/" + message.getSubjectId() + "/" + message.getUserId(), System.currentTimeMillis());
        }
    }

    /**
     * Must run before the other checks, so that all of them see the host package rather than the
     * matched one. MessageDispatcher calls it first.
     */
    static void replaceWithHmsPkg(Context context, PushMessage message) {
        if (PkgFilter.isHmsPackage(message.getPkgName())) {
            message.setPkgName(PackageHelper.getHostPackageName(context));
        }
    }
}
