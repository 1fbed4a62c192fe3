/*
 * Reacts to system broadcasts about shutdown, power, airplane mode, Wi-Fi state, user lifecycle
 * and notification blocking by updating push state. onReceive validates the intent, matches its
 * action against a chain of checks and calls one handler, catching any Throwable so a failing
 * handler never escapes the receiver. Shutdown stops the heartbeat, updates and flushes
 * AppContext, records the network type under a timestamped key and clears live info. When shutdown
 * reporting is enabled, airplane-mode and Wi-Fi events post reports through TvPowerHandler and
 * share the static airplaneModeWifiDisabled flag, so Wi-Fi going down because of airplane mode is
 * reported only once.
 */
package com.huawei.android.pushagent.receiver;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.text.TextUtils;

import unnamed.AsyncTaskRunner;
import unnamed.PushFeatureFlags;
import unnamed.NetworkStateMonitor;
import unnamed.LiveInfoDao;
import unnamed.CampaignMsgManager;
import unnamed.StickyMaterialManager;
import unnamed.SwitchCacheManager;
import unnamed.HeartbeatManager;
import unnamed.AppContext;
import unnamed.PushConfig;
import unnamed.TokenManager;
import unnamed.TvPowerHandler;
import unnamed.ChargeState;
import unnamed.PushUtils;
import unnamed.UserIdUtils;
import unnamed.PushLogger;
import unnamed.PushPreferences;

public class SystemEventReceiver extends BroadcastReceiver {
    /**
     * Set when airplane mode turns on with Wi-Fi among its radios and cleared when it turns off;
     * it is static so the value outlives a single receiver instance and handleWifiStateChanged can
     * read it.
     */
    private static boolean airplaneModeWifiDisabled = false;

    private boolean isWifiInAirplaneRadios(Context context) {
        ContentResolver cr = context.getContentResolver();
        String airplaneModeRadios = Settings.Global.getString(cr, Settings.Global.AIRPLANE_MODE_RADIOS);
        // The setting holds a comma-separated list of radios, so a substring match is enough:
        // "cell,bluetooth,wifi" gives true, while a null or empty value gives false.
        return !TextUtils.isEmpty(airplaneModeRadios) && airplaneModeRadios.contains("wifi");
    }

    private void handleUserUnlocked(Context context) {
        PushLogger.forceInfoMessage("user unlocked...");
        PushUtils.setUserUnlockedState(1);
        // The report is handed to AsyncTaskRunner, while the campaign transfer and sticky
        // scheduling are called directly here.
        AsyncTaskRunner.execute(() -> requestUserUnlockSync(context));
        CampaignMsgManager.transferOldCampaignMsgs(context);
        StickyMaterialManager.scheduleStickyOnUnlock(context);
    }

    private static void requestUserUnlockSync(Context context) {
        // User id 0 is passed here, whereas the user-switch path passes the new user's id.
        PushUtils.sendReportIntent(context, 0);
    }

    private void handleUserRemoved(Context context, Intent intent) {
        int userId = intent.getIntExtra("android.intent.extra.user_handle", -1);
        // Both the -1 default for a missing extra and user 0 are excluded, so only ids above 0
        // reach the token cleanup.
        if (userId > 0) {
            TokenManager.cleanUserTokens(userId);
        }
    }

    private static void handleUserSwitched(Context context, int userId) {
        PushUtils.sendReportIntent(context, userId);
    }

    private void handleShutdown() {
        int userId = UserIdUtils.getSendingUserId(this);
        // Shutdown work runs only for a broadcast from this process's own user, not from a
        // cloned-app user or another user.
        if (!UserIdUtils.isClonedAppUser(userId) && !UserIdUtils.isFromOtherUser(userId)) {
            if (PushConfig.getInstance().isShutdownReportEnabled()) {
                TvPowerHandler.tvSuspended = true;
                TvPowerHandler.postShutdownReport((byte) 0);
            }
            HeartbeatManager.getInstance().stop();
            AppContext.getInstance().setState(1);
            AppContext.getInstance().flush();
            // The key ends with the current time in milliseconds, so each shutdown adds a new
            // entry instead of overwriting the last one.
            new PushPreferences("push_shutdown").put("shutdown" + System.currentTimeMillis(), String.valueOf(NetworkStateMonitor.getInstance().getNetType()));
            LiveInfoDao.deleteAllLiveInfo();
        }
    }

    private void handleWifiStateChanged(Intent intent) {
        try {
            // Both states default to WIFI_STATE_UNKNOWN, so an intent missing either extra never
            // matches the enabled-to-disabling check.
            int curState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN);
            int prevState = intent.getIntExtra(WifiManager.EXTRA_PREVIOUS_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN);
            if (prevState == WifiManager.WIFI_STATE_ENABLED && curState == WifiManager.WIFI_STATE_DISABLING) {
                PushLogger.forceInfoMessage("wifi state changed from enabled to disabling");
                // When airplane mode has already posted its report for this Wi-Fi shutdown, code 2
                // is skipped to avoid a second report.
                if (airplaneModeWifiDisabled) {
                    PushLogger.forceInfoMessage("enabled the airplane mode, already reported by airplane mode");
                } else {
                    TvPowerHandler.postShutdownReport((byte) 2);
                }
            }
        } catch (Throwable th) {
            PushLogger.errorMessage("handle wifi state occurs an exception.");
        }
    }

    private void handleBlockStateChanged(Intent intent) {
        // The switch is stored per sending user; a missing blocked extra counts as not blocked,
        // and a missing channel id is passed on as null.
        int userId = UserIdUtils.getSendingUserId(this);
        String pkg = intent.getStringExtra("appPackageName");
        String channelId = intent.getStringExtra(NotificationManager.EXTRA_NOTIFICATION_CHANNEL_ID);
        boolean block = intent.getBooleanExtra(NotificationManager.EXTRA_BLOCKED_STATE, false);
        SwitchCacheManager.getInstance().saveChannelSwitch(pkg, channelId, userId, block);
    }

    public void registerActions(Context context) {
        IntentFilter actionFilter = new IntentFilter();
        actionFilter.addAction("android.intent.action.ACTION_SHUTDOWN");
        actionFilter.addAction(Intent.ACTION_POWER_CONNECTED);
        actionFilter.addAction(Intent.ACTION_POWER_DISCONNECTED);
        actionFilter.addAction(Intent.ACTION_AIRPLANE_MODE_CHANGED);
        actionFilter.addAction("android.net.wifi.WIFI_STATE_CHANGED");
        actionFilter.addAction("android.intent.action.USER_SWITCHED");
        actionFilter.addAction("android.intent.action.USER_REMOVED");
        actionFilter.addAction("android.intent.action.USER_UNLOCKED");
        // Block-state actions are added only when this flag allows; otherwise those broadcasts
        // never reach onReceive.
        if (PushFeatureFlags.supportsPushBase()) {
            PushLogger.forceDebug("register app block state changed action.");
            actionFilter.addAction("android.app.action.APP_BLOCK_STATE_CHANGED");
            actionFilter.addAction(NotificationManager.ACTION_NOTIFICATION_CHANNEL_BLOCK_STATE_CHANGED);
        }
        // 1000 is the highest priority ordinary apps may use, so in ordered broadcasts this
        // receiver runs before lower-priority ones.
        actionFilter.setPriority(1000);
        PushUtils.registerReceiver(context, this, actionFilter, null);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!PushUtils.isIntentValid(context, intent)) {
            return;
        }
        try {
            String action = intent.getAction();
            if ("android.intent.action.ACTION_SHUTDOWN".equals(action)) {
                handleShutdown();
            } else if ("android.intent.action.USER_UNLOCKED".equals(action)) {
                handleUserUnlocked(context);
            } else if (NotificationManager.ACTION_APP_BLOCK_STATE_CHANGED.equals(action)
                    || NotificationManager.ACTION_NOTIFICATION_CHANNEL_BLOCK_STATE_CHANGED.equals(action)) {
                handleBlockStateChanged(intent);
            } else if (Intent.ACTION_POWER_CONNECTED.equals(action)) {
                ChargeState.setChargeState(1);
            } else if ("android.intent.action.USER_SWITCHED".equals(action)) {
                // The id is read on the receiving thread, so the lambda captures a plain int
                // rather than reading the intent later.
                int switchedUserId = intent.getIntExtra("android.intent.extra.user_handle", -1);
                AsyncTaskRunner.execute(() -> handleUserSwitched(context, switchedUserId));
            } else if ("android.intent.action.USER_REMOVED".equals(action)) {
                handleUserRemoved(context, intent);
            } else if (Intent.ACTION_POWER_DISCONNECTED.equals(action)) {
                ChargeState.setChargeState(0);
            } else if ("android.net.wifi.WIFI_STATE_CHANGED".equals(action)) {
                if (PushConfig.getInstance().isShutdownReportEnabled()) {
                    handleWifiStateChanged(intent);
                }
            } else if (Intent.ACTION_AIRPLANE_MODE_CHANGED.equals(action) && PushConfig.getInstance().isShutdownReportEnabled()) {
                boolean airplaneModeEnabled = intent.getBooleanExtra("state", false);
                if (airplaneModeEnabled) {
                    PushLogger.forceInfoMessage("The user has switched the phone into airplane mode.");
                    // The flag is set and code 1 posted only when Wi-Fi is among the airplane-mode
                    // radios; otherwise a later Wi-Fi disabling event reports on its own.
                    if (isWifiInAirplaneRadios(context)) {
                        airplaneModeWifiDisabled = true;
                        TvPowerHandler.postShutdownReport((byte) 1);
                    }
                } else {
                    PushLogger.forceInfoMessage("The user has switched the phone out of airplane mode.");
                    // Clearing the flag lets the next enabled-to-disabling Wi-Fi change outside
                    // airplane mode post its own report.
                    airplaneModeWifiDisabled = false;
                }
            }
        } catch (Throwable th) {
            // Failures are logged without being rethrown, so the broadcast still completes
            // normally.
            PushLogger.errorMessage("handle system evt occurs an exception.");
        }
    }
}
