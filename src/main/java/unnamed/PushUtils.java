/*
 * Static helpers used across the push agent: building and splitting "package/userId" keys, loading
 * server addresses from a JSON list into a PushMessageInfo, and checking running or foreground
 * processes per user. They also create and persist the device id, read provisioning and consent
 * settings, broadcast per user, and decide whether the TRS connection info is usable. Two pieces
 * of state are shared. deviceId is filled once from DeviceIdStore or DeviceIdFactory under a lock.
 * userUnlockedState is filled on the first isUserUnlocked call and can be overwritten through
 * setUserUnlockedState. isTrsNetworkReady rebuilds missing connection info through parseServerIps
 * before judging it.
 */
package unnamed;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.UserManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.huawei.android.pushagent.PushService;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class PushUtils {
    /**
     * Cached in memory after initDeviceId sets it; getDeviceId reads it without the lock.
     */
    private static String deviceId;

    // -1: not yet known, 1: user unlocked, 0: user locked
    private static volatile int userUnlockedState = -1;

    /**
     * Builds the "package/NN" key, e.g. ("a.b", 5) gives "a.b/05" and a negative id gives
     * "a.b/00".
     */
    public static String appendUserId(String pkgName, int userId) {
        return pkgName + "/" + UserIdUtils.formatUserId(userId);
    }

    /**
     * Builds the same key from a textual user id: "3" gives "a.b/03" and an empty text gives
     * "a.b/00". An empty package yields "" rather than a key.
     */
    public static String appendUserIdText(String pkgName, String userIdText) {
        if (TextUtils.isEmpty(pkgName)) {
            return "";
        }
        return pkgName + "/" + UserIdUtils.formatUserIdString(userIdText);
    }

    /**
     * Fallback when no usable server list exists. The fields hold server addresses: appId is the
     * IPv4 host, msgType and version the IPv4 port (both defaultVal), and packageName and msgId
     * the configured IPv6 address and port.
     */
    private static void setDefaultServerConfig(PushMessageInfo pushMessageInfo, String appId, int defaultVal) {
        pushMessageInfo.setAppId(appId);
        pushMessageInfo.setMsgType(defaultVal);
        pushMessageInfo.setPackageName(PushConfig.getInstance().getIpv6Address());
        pushMessageInfo.setMsgId(PushConfig.getInstance().getIpv6Port());
        pushMessageInfo.setVersion(defaultVal);
    }

    /**
     * Copies entry 0 into the same fields: ipv4 to appId, ipv4Port to msgType and version, ipv6 to
     * packageName and ipv6Port to msgId. Missing keys give "" or 0. If entry 0 is not an object,
     * getJSONObject throws, the error is logged and the fields stay as they were.
     */
    private static void applyFirstServerIp(PushMessageInfo pushMessageInfo, JSONArray jsonArray, String appId, int defaultVal) {
        try {
            JSONObject obj = jsonArray.getJSONObject(0);
            if (obj == null) {
                setDefaultServerConfig(pushMessageInfo, appId, defaultVal);
                return;
            }
            pushMessageInfo.setAppId(obj.optString("ipv4"));
            pushMessageInfo.setMsgType(obj.optInt("ipv4Port"));
            pushMessageInfo.setPackageName(obj.optString("ipv6"));
            pushMessageInfo.setMsgId(obj.optInt("ipv6Port"));
            pushMessageInfo.setVersion(obj.optInt("ipv4Port"));
        } catch (JSONException e) {
            PushLogger.errorMessage("parse master serverIps error");
        }
    }

    /**
     * An empty string or an empty array falls back to appId and defaultVal. Text that is not a
     * JSON array is logged and leaves pushMessageInfo unchanged. Example:
     * [{"ipv4":"h","ipv4Port":443}] sets appId "h", msgType and version 443, packageName "" and
     * msgId 0.
     */
    public static void parseServerIps(String serverIps, PushMessageInfo pushMessageInfo, String appId, int defaultVal) {
        if (TextUtils.isEmpty(serverIps)) {
            setDefaultServerConfig(pushMessageInfo, appId, defaultVal);
            return;
        }
        try {
            JSONArray jsonArray = new JSONArray(serverIps);
            if (jsonArray.length() <= 0) {
                setDefaultServerConfig(pushMessageInfo, appId, defaultVal);
                return;
            }
            int serverIpCount = jsonArray.length();
            if (serverIpCount == 1) {
                applyFirstServerIp(pushMessageInfo, jsonArray, appId, defaultVal);
            }
            // With two or more entries, entry 1 is the standby server and goes into
            // title/pushType/content/count/extraFlags. A non-object entry there is skipped without
            // error.
            if (serverIpCount >= 2) {
                applyFirstServerIp(pushMessageInfo, jsonArray, appId, defaultVal);
                JSONObject new_standby = jsonArray.optJSONObject(1);
                if (new_standby != null) {
                    pushMessageInfo.setTitle(new_standby.optString("ipv4"));
                    pushMessageInfo.setPushType(new_standby.optInt("ipv4Port"));
                    pushMessageInfo.setContent(new_standby.optString("ipv6"));
                    pushMessageInfo.setCount(new_standby.optInt("ipv6Port"));
                    pushMessageInfo.setExtraFlags(new_standby.optInt("ipv4Port"));
                }
            }
        } catch (JSONException e) {
            PushLogger.errorMessage("parse serverIps error");
        }
    }

    /**
     * processName is matched against process names, and packageName with userId resolves the uid. With
     * multiple users the process must also belong to that uid; otherwise a name match alone is
     * enough.
     */
    public static boolean isProcessRunning(Context context, String packageName, String processName, int userId) {
        PushLogger.forceDebug("judge process is running start");
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (manager == null) {
            return false;
        }
        List<ActivityManager.RunningAppProcessInfo> runningProcesses = manager.getRunningAppProcesses();
        if (runningProcesses == null || runningProcesses.size() == 0) {
            return false;
        }
        List<ActivityManager.RunningAppProcessInfo> processList = new ArrayList<>(runningProcesses.size());
        for (ActivityManager.RunningAppProcessInfo each : runningProcesses) {
            if (each.processName.equals(processName)) {
                processList.add(each);
            }
        }
        if (processList.size() == 0) {
            PushLogger.forceInfoMessage("no running process.");
            return false;
        }
        if (isMultipleUsersSupported()) {
            // uid of packageName for userId, from AdapterBase; a process with the same name under
            // another user's uid does not count.
            int uid = AdapterBase.getUid(context, packageName, userId);
            for (ActivityManager.RunningAppProcessInfo each : processList) {
                if (each.uid == uid) {
                    PushLogger.forceInfoMessage("support multiple user, running process is exist.");
                    return true;
                }
            }
            return false;
        }
        PushLogger.forceInfoMessage("not support multiple user, running process is exist.");
        return true;
    }

    /**
     * Lock-free fast path; only while the cached id is still empty does it go through the
     * synchronized initDeviceId.
     */
    public static String getDeviceId(Context context) {
        if (TextUtils.isEmpty(deviceId)) {
            initDeviceId(context);
        }
        return deviceId;
    }

    /**
     * Re-checks under the lock, so a caller that waited on the lock reuses the id set by the one
     * before it.
     */
    private static synchronized void initDeviceId(Context context) {
        if (!TextUtils.isEmpty(deviceId)) {
            return;
        }
        // A stored id wins; a new one is created only when none is stored.
        String tmpId = DeviceIdStore.getInstance().getDeviceId();
        if (!TextUtils.isEmpty(tmpId)) {
            deviceId = tmpId;
            return;
        }
        boolean isLogin = !TextUtils.isEmpty(AdapterFactory.getAdapter().getAccountId());
        // Source 2 when an account id is present, otherwise 1. The source is stored with the id
        // and its type, so DeviceIdStore holds all three afterwards.
        int deviceIdSource = isLogin ? 2 : 1;
        DeviceIdResult deviceIdResult = DeviceIdFactory.create(context, deviceIdSource);
        deviceId = deviceIdResult.getDeviceId();
        DeviceIdStore.getInstance().setDeviceId(deviceId);
        DeviceIdStore.getInstance().setDeviceIdSource(deviceIdSource);
        DeviceIdStore.getInstance().setDeviceIdType(deviceIdResult.getDeviceIdType());
    }

    /**
     * A stored type of -1 means no id has been created yet, so getDeviceId is called to create one
     * and store its type.
     */
    public static int getDeviceIdType(Context context) {
        if (DeviceIdStore.getInstance().getDeviceIdType() == -1) {
            getDeviceId(context);
        }
        return DeviceIdStore.getInstance().getDeviceIdType();
    }

    /**
     * Returns "" when the WifiManager, the connection info or its BSSID is missing.
     */
    public static String getWifiBssid(Context context) {
        String wifiBssid = "";
        WifiManager wifiManager = (WifiManager)
                context.getSystemService(Context.WIFI_SERVICE);
        if (wifiManager != null) {
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            if (wifiInfo != null && wifiInfo.getBSSID() != null) {
                wifiBssid = wifiInfo.getBSSID();
            }
        }
        return wifiBssid;
    }

    public static String getSimOperatorNumeric(Context context) {
        TelephonyManager telManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String s = telManager.getSimOperator();
        if (s == null) {
            return "";
        }
        // Keeps only the leading digits by cutting the string at the index of the first non-digit,
        // e.g. at 2 for "12a4". A fully numeric value is returned unchanged.
        char[] chars = s.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            if (chars[i] < '0' || chars[i] > '9') {
                s = StringUtils.safeSubstring(s, 0, i);
                break;
            }
        }
        return s;
    }

    /**
     * Counts as provisioned when either the global device_provisioned setting or the secure
     * user_setup_complete setting is 1; a missing setting reads as 0.
     */
    private static boolean isDeviceProvisioned(Context context) {
        boolean isOOBE = false;
        ContentResolver cr = context.getContentResolver();
        if (1 == Settings.Global.getInt(cr, "device_provisioned", 0)
                || 1 == Settings.Secure.getInt(context.getContentResolver(), "user_setup_complete", 0)
        ) {
            isOOBE = true;
        }
        PushLogger.forceDebug("isOOBE:" + isOOBE);
        return isOOBE;
    }

    private static boolean isOobeStatementAgreed(Context context) {
        // On supporting devices the dedicated statement setting decides whenever it has been
        // written, i.e. is not -1. Otherwise, or while it is unset, oobe_statement_agreed must be
        // 1.
        if (DeviceFeature.isHmsOobeSupported()) {
            int hmsCoreOobeStatementResult = Settings.Global.getInt(context.getContentResolver(), "hmscore_oobe_statement_agreed", -1);
            PushLogger.forceDebug("Hms core oobe statement is: " + hmsCoreOobeStatementResult);
            if (hmsCoreOobeStatementResult != -1) {
                return hmsCoreOobeStatementResult == 1;
            }
        }
        int oobeStatementResult = Settings.Global.getInt(context.getContentResolver(), "oobe_statement_agreed", 0);
        PushLogger.forceDebug("oobe statement is:" + oobeStatementResult);
        return oobeStatementResult == 1;
    }

    /**
     * Returns 0 for a null context, a missing setting or a failed read.
     */
    public static int getUserExperienceInvolved(Context context) {
        int value = 0;
        if (context != null) {
            try {
                value = Settings.Secure.getInt(context.getContentResolver(), "user_experience_involved", 0);
            } catch (Exception e) {
                PushLogger.forceDebug("getOpenUserExperience exception:" + e.toString());
            }
        }
        return value;
    }

    /**
     * Reads the secure analytics setting; a missing value or a failed read gives 0.
     */
    public static int getAnalyticsState(Context context) {
        int value = 0;
        try {
            value = Settings.Secure.getInt(context.getContentResolver(), "hw_app_analytics_state", 0);
            PushLogger.forceDebug("analytics switch: " + value);
        } catch (Exception e) {
            PushLogger.forceError("get analyticsAgree switch error: ", e);
        }
        return value;
    }

    /**
     * The id is hashed with SHA-256 on the versions isVersionSupported accepts and sent raw
     * otherwise.
     */
    public static String getDeviceIdForReport(Context context) {
        boolean isVersionSupported = isVersionSupported(context);
        String id = getDeviceId(context);
        return isVersionSupported ? Sha256Utils.sha256(id) : id;
    }

    public static List<Integer> getUserIdList() {
        return AdapterFactory.getAdapter().getUserIds();
    }

    /**
     * Special devices never qualify. Otherwise the push agent version code is range-checked per
     * version line: below 90101402 on the old line, and from 100000000 up to but not including
     * 100101303 on the new one. Example: 100050000 qualifies on the new line, while 90101402 does
     * not qualify on the old one.
     */
    private static boolean isVersionSupported(Context context) {
        if (DeviceFeature.isSpecialDevice()) {
            return false;
        }
        long nowVersion = PackageHelper.getPushAgentVersionCode();
        boolean valid;
        if (!DeviceFeature.isNewVersionPush()) {
            valid = nowVersion < 90101402L;
        } else {
            valid = nowVersion >= 100000000L && nowVersion < 100101303L;
        }
        return valid;
    }

    public static void registerReceiver(Context context, BroadcastReceiver receiver, IntentFilter intentFilter, String permission) {
        AdapterFactory.getAdapter().registerReceiverAsUser(context, receiver, intentFilter, permission);
    }

    /**
     * Intents aimed at the push agent package get drop_bc set to false first. With multiple users
     * the broadcast goes to userId's handle; otherwise userId is ignored. Failures are logged, not
     * thrown.
     */
    public static void sendBroadcastToUser(Context context, Intent intent, int userId) {
        try {
            if (intent != null && "com.huawei.android.pushagent".equals(intent.getPackage())) {
                intent.putExtra("drop_bc", false);
            }
            if (isMultipleUsersSupported()) {
                context.sendBroadcastAsUser(intent, AdapterFactory.getAdapter().getUserHandle(userId));
            } else {
                context.sendBroadcast(intent);
            }
        } catch (Exception e) {
            PushLogger.error("sendBroadcast cause exception");
        }
    }

    /**
     * Text before the first slash, e.g. "a.b/05" gives "a.b". A key without a slash is returned
     * whole.
     */
    public static String getPackagePart(String packageName) {
        if (TextUtils.isEmpty(packageName)) {
            return "";
        }
        return packageName.split("/")[0];
    }

    /**
     * Parses the text after the first slash with IntUtils.parseInt, falling back to 0. A key with
     * no slash, or an empty key, also gives 0.
     */
    public static int getUserIdPart(String packageName) {
        if (TextUtils.isEmpty(packageName)) {
            return 0;
        }
        String[] split = packageName.split("/");
        if (split.length > 1) {
            return IntUtils.parseInt(split[1], 0);
        }
        return 0;
    }

    /**
     * A key without a slash gets the default user suffix, e.g. "a.b" becomes "a.b/00".
     */
    public static String appendDefaultSuffix(String key) {
        if (key.contains("/")) {
            return key;
        }
        return key + "/00";
    }

    public static int parseIntOrZero(String key) {
        return IntUtils.parseInt(key, 0);
    }

    public static boolean isIntentValid(Context context, Intent intent) {
        String errMsg = "";
        if (context == null || intent == null) {
            errMsg = "context is null or intent is null";
        } else {
            try {
                // Reading any extra makes the extras bundle be unpacked, so a malformed intent
                // throws here rather than in the caller; the value itself is discarded.
                intent.getStringExtra("TestIntent");
                return true;
            } catch (Exception e) {
                errMsg = "intent has some error";
            }
        }
        PushLogger.errorMessage(errMsg);
        return false;
    }

    /**
     * When OOBE checks may be skipped (main process, host version at least 61200050), an HMS
     * agreement, an earlier TRS query or existing tokens suffice. Otherwise the device must be
     * provisioned, or the statement agreed and pkgName be the HiDisk or host package.
     */
    public static boolean isOobeCompleteOrAgreed(Context context, String pkgName) {
        boolean canSkipOobeCheck = DeviceFeature.isSkipOobeCheck() && ProcessUtils.isMainProcess(context) && PackageHelper.getHostVersionCode() >= 61200050L;
        // The global statement setting reads -1 when it was never written, which does not count as
        // agreed.
        boolean result = canSkipOobeCheck ? Settings.Global.getInt(context.getContentResolver(), "hmscore_oobe_statement_agreed", -1) == 1 || AppContext.getInstance().getFirstQueryTrsSuccessTime() > 0L || TokenManager.hasTokens()
                : isDeviceProvisioned(context) || (isOobeStatementAgreed(context) && (PackageHelper.isHiDiskPackage(pkgName) || PackageHelper.isHostPackage(pkgName)));
        if (!result) {
            PushLogger.forceWarnMessage("OOBE is not complete and never Agreement so return");
        }
        return result;
    }

    /**
     * Does nothing without a context or while push is disabled. Otherwise it packs the report
     * settings, the URLs looked up for the configured country code and the report device id into
     * one intent, and hands it to NcIntentSender with requestId.
     */
    public static synchronized void sendReportIntent(Context context, int requestId) {
        if (context == null) {
            return;
        }
        if (!PushConfig.getInstance().isPushEnabled()) {
            return;
        }
        String countryCode = PushConfig.getInstance().getCountryCode();
        Intent intent = new Intent();
        intent.putExtra("report_url", GrsClient.getInstance().getUrl(countryCode, "analyticUrl"));
        intent.putExtra("limit_size", PushConfig.getInstance().getLimitSize());
        intent.putExtra("ha_report_interval", PushConfig.getInstance().getReportInterval());
        intent.putExtra("biUrls", GrsClient.getInstance().getBiUrls(countryCode));
        intent.putExtra("display_fast_msg_flag", PushConfig.getInstance().isFastMsgFlag());
        intent.putExtra("device_id", getDeviceIdForReport(context));
        intent.putExtra("report_event_urls", GrsClient.getInstance().getUrl(countryCode, "reportEventUrl"));
        intent.putExtra("report_es_connect_timeout", PushConfig.getInstance().getEsConnectTimeout());
        intent.putExtra("report_es_read_timeout", PushConfig.getInstance().getEsReadTimeout());
        intent.putExtra("cache_event_max_day", PushConfig.getInstance().getCacheEventMaxDay());
        intent.putExtra("cached_campaignid_max_day", PushConfig.getInstance().getCachedCampaignMaxDay());
        intent.putExtra("receipt_interval", PushConfig.getInstance().getReceiptInterval());
        intent.putExtra("img_trust_url", GrsClient.getInstance().getUrl(countryCode, "imgTrustUrl"));
        intent.putExtra("media_verify_publickey", PushConfig.getInstance().getMediaVerifyPublicKey());
        intent.putExtra("belongId", PushConfig.getInstance().getBelongId());
        intent.putExtra("thirdUrl", PushConfig.getInstance().getThirdUrl());
        NcIntentSender.sendControlInfo(context, intent, requestId, 1);
    }

    /**
     * Returns null if the package is missing or the lookup fails.
     */
    public static PermissionInfo[] getPermissionsOfPackage(Context context, String packageName) {
        String errMsg = "get package info failed.";
        try {
            // GET_PERMISSIONS fills permissions with the permissions the package declares; that
            // array can be null when the package declares none.
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_PERMISSIONS);
            return packageInfo.permissions;
        } catch (PackageManager.NameNotFoundException e) {
            errMsg = "get package info failed. this package dose not exist.";
        } catch (Exception e) {
            errMsg = "get package info failed.";
        }
        PushLogger.warn(errMsg);
        return null;
    }

    public static boolean isBackgroundDataSwitchOn() {
        return SystemPropertyUtils.getBoolean("ro.config.bg_data_switch", false);
    }

    /**
     * True if the platform supports multiple users or the device feature flag says so.
     */
    public static boolean isMultipleUsersSupported() {
        return UserManager.supportsMultipleUsers() || DeviceFeature.isMultiUserSupportedByDevice();
    }

    public static boolean isNightTime() {
        // Local hours 0 through 5 count as night.
        int hourOfDay = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        return hourOfDay < 6;
    }

    public static boolean isTrsAvailable() {
        // Needs a configured country code as well as usable connection info.
        return !TextUtils.isEmpty(PushConfig.getInstance().getCountryCode()) && isTrsNetworkReady();
    }

    public static boolean isTrsNetworkReady() {
        if (!PushConfig.getInstance().isPushEnabled()) {
            return false;
        }
        PushMessageInfo pushMessageInfo = ConnectManager.getPushConnection().getConnectInfo();
        // Connection info with no IPv4 host is rebuilt from the configured server list, falling
        // back to the single server IP and port.
        if (TextUtils.isEmpty(pushMessageInfo.getAppId())) {
            PushLogger.forceInfoMessage("connect info is null, reset ip and port info");
            parseServerIps(PushConfig.getInstance().getServerIps(), pushMessageInfo, PushConfig.getInstance().getServerIp(), PushConfig.getInstance().getServerPort());
        }
        boolean v4Valid = false;
        // A host counts only together with a port other than -1, so a host with port -1 is
        // rejected.
        if (!TextUtils.isEmpty(pushMessageInfo.getAppId()) && pushMessageInfo.getMsgType() != -1) {
            v4Valid = true;
        }
        boolean v6Valid = false;
        if (!TextUtils.isEmpty(pushMessageInfo.getPackageName()) && pushMessageInfo.getMsgId() != -1) {
            v6Valid = true;
        }
        // With TRS IPv6 enabled and supported, either address family is enough, except on
        // non-customized devices where bastet is allowed and TRS is not, where only IPv4 counts.
        // Without IPv6, only IPv4 is checked.
        if (PushConfig.getInstance().isTrsIpv6Enabled() && NetworkStateMonitor.getInstance().isIpv6Supported()) {
            if (!DeviceFeature.isCustomizedDevice() && isBastetAllowed() && !TrsManager.getInstance().isTrsAllowed()) {
                if (v4Valid) {
                    return true;
                }
                return false;
            }
            if (v4Valid || v6Valid) {
                return true;
            }
            return false;
        }
        PushLogger.forceInfoMessage("trs ipv6 not enabled or v6 not provisioned");
        return v4Valid;
    }

    public static boolean isBastetAllowed() {
        // Net type 0 uses the modem setting and net type 1 the wifi setting; any other type
        // disallows bastet.
        if (NetworkStateMonitor.getInstance().getNetType() == 0) {
            boolean allowBastet = PushConfig.getInstance().isBastetAllowedInModem();
            PushLogger.forceInfoMessage("TRS allow bastet in modem?:" + allowBastet);
            return allowBastet;
        } else if (NetworkStateMonitor.getInstance().getNetType() == 1) {
            boolean allowBastet = PushConfig.getInstance().isBastetAllowedInWifi();
            PushLogger.forceInfoMessage("TRS allow bastet in wifi?:" + allowBastet);
            return allowBastet;
        } else {
            PushLogger.forceInfoMessage("bastet is only available for modem or wifi");
            return false;
        }
    }

    public static boolean isNotificationBlockRuleEnabled() {
        // Enabled only when the system property is exactly 1; a missing property reads as 0.
        return 1 == SystemPropertyUtils.getInt("hw_sc.notification.block_rule.enabled", 0);
    }

    public static boolean isUserUnlocked() {
        // Asks UserManager only while the cached state is -1, then stores 1 or 0 for later calls.
        if (userUnlockedState != -1) {
            return userUnlockedState == 1;
        }

        if (((UserManager) PushService.getAppContext().getSystemService(Context.USER_SERVICE)).isUserUnlocked()) {
            userUnlockedState = 1;
            return true;
        } else {
            userUnlockedState = 0;
            return false;
        }
    }

    public static int checkPackageInstalled(Context context, String packagename, int userId) {
        // Returns -1 for a null context, a null or empty name, or a failed lookup. Returns 0 when
        // no info comes back or its package name differs, and 1 when the package is installed for
        // userId.
        if (context == null || packagename == null || "".equals(packagename)) {
            return -1;
        }
        try {
            PackageInfo info = AdapterFactory.getAdapter().getPackageInfo(context, packagename, userId);
            if (info == null) {
                return 0;
            }
            return packagename.equals(info.packageName) ? 1 : 0;
        } catch (Exception e) {
            PushLogger.forceError("query package info exception", e);
            return -1;
        }
    }

    /**
     * The uid rule is the same as in isProcessRunning.
     */
    public static boolean isProcessForeground(Context context, String packageName, int userId) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (manager == null) {
            return false;
        }
        List<ActivityManager.RunningAppProcessInfo> runningProcesses = manager.getRunningAppProcesses();
        if (runningProcesses == null || runningProcesses.size() == 0) {
            return false;
        }
        List<ActivityManager.RunningAppProcessInfo> processList = new ArrayList<>(runningProcesses.size());
        for (ActivityManager.RunningAppProcessInfo each : runningProcesses) {
            // Only processes named exactly packageName and running with foreground importance are
            // candidates.
            if (each.processName.equals(packageName) && each.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                processList.add(each);
            }
        }
        if (processList.size() == 0) {
            PushLogger.forceInfoMessage("no foreground process.");
            return false;
        }
        if (isMultipleUsersSupported()) {
            int uid = AdapterBase.getUid(context, packageName, userId);
            for (ActivityManager.RunningAppProcessInfo each : processList) {
                if (each.uid == uid) {
                    PushLogger.forceInfoMessage("support multiple user, foreground process is exist.");
                    return true;
                }
            }
            return false;
        }
        PushLogger.forceInfoMessage("not support multiple user, foreground process is exist.");
        return true;
    }

    /**
     * Overwrites the cached unlock state: 1 or 0 is returned as-is by isUserUnlocked, and -1 makes
     * it query UserManager again.
     */
    public static void setUserUnlockedState(int state) {
        userUnlockedState = state;
    }
}
