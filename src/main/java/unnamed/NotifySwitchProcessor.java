/*
 * Stores an app's request to turn notification receipt on or off. Before saving, it checks that
 * the intent's device_token matches the token held locally for that package and user. Each failed
 * check logs and returns without saving, and any exception is caught and logged, so nothing
 * propagates to the caller.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.huawei.android.os.UserHandleEx;

public class NotifySwitchProcessor extends PushActionProcessor {
    @Override
    public void process(Context context, Intent intent) {
        try {
            if (DeviceFeature.isEmuiAbove10()) {
                PushLogger.warn("EMUI versions later than 10, the switch operation result cannot be broadcast.");
                return;
            }
            String token = intent.getStringExtra("device_token");
            String pkgName = intent.getStringExtra("pkgName");
            if (TextUtils.isEmpty(token) || TextUtils.isEmpty(pkgName)) {
                PushLogger.error("the intent extras param is invalid.");
                return;
            }

            // A missing uid defaults to 0. The user id derived from it selects which user's token
            // is compared.
            int uid = intent.getIntExtra("uid", 0);
            int userId = UserHandleEx.getUserId(uid);
            String localToken = TokenManager.getToken(pkgName, userId, null);
            // A match requires a non-empty local token equal to the one sent.
            if (TextUtils.isEmpty(localToken) || !localToken.equals(token)) {
                PushLogger.error("token not match local value.");
                return;
            }
            // Presence is checked first because getBooleanExtra returns false for a missing key,
            // and that false would be saved as turning receipt off.
            if (!intent.getExtras().containsKey("enalbeFlag")) {
                PushLogger.error("intent extras not contains enalbeFlag");
                return;
            }
            boolean enableReceiveNotifyMsg = intent.getBooleanExtra("enalbeFlag", false);
            PushLogger.info("enableReceiveNotifyMsg pkgName:" + pkgName + ",flag:" + enableReceiveNotifyMsg);

            SwitchCacheManager.getInstance().saveAppSwitch(pkgName, userId, enableReceiveNotifyMsg);
        } catch (Exception e) {
            PushLogger.error("enableReceiveNotifyMsg Exception:", e);
        }
    }
}
