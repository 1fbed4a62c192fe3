/*
 * Base type for the intent processors that ProcessorFactory creates; each subclass implements
 * process. The helpers here are shared by those subclasses: checkAlarmOffset reports alarm
 * lateness, clearUserCache cleans per-user entries from the key/value stores, and sendDeregister
 * dispatches a deregister intent through PushService.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.huawei.android.pushagent.PushService;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

public abstract class PushActionProcessor {
    /**
     * Maps the four alarm actions to the codes sent in lateness reports. Any other action,
     * including null, becomes -1.
     */
    private static int actionToCode(String action) {
        if ("com.huawei.action.CONNECT_PUSHSRV".equals(action)) {
            return 0;
        } else if ("com.huawei.push.alarm.HEARTBEAT".equals(action)) {
            return 1;
        } else if ("com.huawei.android.push.intent.HEARTBEAT_RSP_TIMEOUT".equals(action)) {
            return 2;
        } else if ("com.huawei.android.push.intent.RESPONSE_FAIL".equals(action)) {
            return 3;
        } else {
            return -1;
        }
    }

    protected static void checkAlarmOffset(Intent intent) {
        try {
            // A missing expectTriggerTime reads as 0, and the check below never reports that case.
            long expectTriggerTime = intent.getLongExtra("expectTriggerTime", 0L);
            long triggerTime = System.currentTimeMillis();
            String action = intent.getAction();
            if (PushLogger.isDebugEnabled()) {
                PushLogger.forceDebug(action + " alarm trigger, expectTriggerTime:" + expectTriggerTime + ", current trigger time:" + triggerTime);
            }
            long offset = triggerTime - expectTriggerTime;
            boolean isOffSet = false;
            // Example: expected at 1,000,000 ms and fired at 1,015,500 ms gives an offset of
            // 15,500, which is over 10,000, so event 4 is reported with 15 seconds (toSeconds
            // truncates) and isOffSet becomes true. An offset of exactly 10,000 is not reported.
            if (expectTriggerTime > 0L && offset > 10000L) {
                isOffSet = true;
                StatisticsReporter.reportEvent(4, StatisticsReporter.buildEventInfo(actionToCode(action),
                        TimeUnit.MILLISECONDS.toSeconds(offset)));
            }
            // The flag is written into the caller's intent and is false whenever no report was
            // made.
            intent.putExtra("isOffSet", isOffSet);
        } catch (Exception e) {
            // Failures are only logged; if one occurs before putExtra runs, isOffSet is left unset
            // on the intent.
            PushLogger.errorMessage("valid alarm trigger time exception.");
        }
    }

    protected void clearUserCache(String pkgName, int userId) {
        // With a database backend this cleanup is skipped; only AaidStore and SwitchStore are
        // scanned.
        if (AppContext.getInstance().isDatabaseSupported()) {
            return;
        }

        // Keys are matched by prefix, so every entry whose key starts with the package-and-user
        // string is removed from both stores.
        String findKey = PushUtils.appendUserId(pkgName, userId);
        Map storeMap = AaidStore.getInstance().getAll();
        Set storeMapKeySet = storeMap.keySet();
        for (Object key1 : storeMapKeySet) {
            String key = (String) key1;
            if (key.startsWith(findKey)) {
                AaidStore.getInstance().removeKey(key);
            }
        }

        Map switchMap = SwitchStore.getInstance().getAll();
        Set switchMapKeySet = switchMap.keySet();
        for (Object key1 : switchMapKeySet) {
            String key = (String) key1;
            if (key.startsWith(findKey)) {
                SwitchStore.getInstance().removeKey(key);
            }
        }
    }

    protected void sendDeregister(String pkgName, int userId) {
        String token = TokenManager.getToken(pkgName, userId, null);
        // No deregister is sent when the package has no token for this user.
        if (TextUtils.isEmpty(token)) {
            PushLogger.forceInfoMessage("package uninstalled, but token is empty.");
        } else {
            Intent intent = new Intent("com.huawei.android.push.intent.DEREGISTER");
            intent.putExtra("pkg_name", pkgName);
            intent.putExtra("device_token", token);
            intent.putExtra("from", "unInstall");
            // delete_type and deleteType are separate extras carrying different values, and userid
            // is sent as a string.
            intent.putExtra("delete_type", 4);
            intent.putExtra("deleteType", 1);
            intent.putExtra("isMultiSender", false);
            intent.putExtra("userid", String.valueOf(userId));
            PushService.dispatchIntent(intent);
        }
    }

    public abstract void process(Context context, Intent intent);
}
