/*
 * Applies consent changes carried by an intent. Operation 1 wipes all consent records through
 * ConsentManager. Any other value, including a missing extra read as -1, updates one package's
 * consent for one user.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.huawei.android.pushagent.core.support.entity.EnableConsentReq;

class ConsentProcessor extends PushActionProcessor {
    @Override
    public void process(Context context, Intent intent) {
        String packageName;
        boolean enable;
        int userId;
        int operation = intent.getIntExtra("operation", -1);
        if (operation == 1) {
            ConsentManager.removeAll();
        } else {
            packageName = intent.getStringExtra("packageName");
            enable = intent.getBooleanExtra("enable", false);
            userId = intent.getIntExtra("userId", -1);
            if (PushLogger.isDebugEnabled()) {
                PushLogger.forceDebug("received consent info, pkgName:" + packageName + " enable:" + enable + " userId:" + userId);
            }

            // Both a package name and a user id are required. "userId" defaults to -1 when absent,
            // so an intent without it changes nothing.
            if (!TextUtils.isEmpty(packageName) && userId != -1) {
                ConsentManager.update(new EnableConsentReq(packageName, userId, enable));
            }
        }
    }
}
