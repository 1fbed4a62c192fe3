/*
 * Decides whether campaign messages are shielded and caches the answer in a static flag. The flag
 * becomes 1 when any package in a '#'-separated rule string is installed, and 0 otherwise.
 * isShielded computes it lazily from the configured package list while the flag still holds -1.
 */
package unnamed;

import android.text.TextUtils;

import com.huawei.android.pushagent.PushService;

public class CampaignShield {
    /**
     * -1 means not yet computed, 0 means not shielded and 1 means shielded; only calcShieldStatus
     * writes it.
     */
    private static volatile int shieldStatus = -1;
    private static volatile long lastCheckTime;

    public static void calcShieldStatus(String rules, boolean isLimited) {
        if (isLimited) {
            long now = System.currentTimeMillis();
            // 限频时一天内只计算一次
            if (now - lastCheckTime < 86400000L) {
                return;
            }

            // The time is recorded before the rules are checked, so further limited calls within
            // 24 hours keep the old status.
            lastCheckTime = now;
        }
        if (TextUtils.isEmpty(rules)) {
            shieldStatus = 0;
        } else {
            PushLogger.forceDebug("calc the status of shield campaign msg");
            try {
                String[] appStrs = rules.split("#");
                // With "a#b", a is checked before b, and the first installed package ends the scan
                // with status 1.
                for (String pack : appStrs) {
                    if (PushUtils.checkPackageInstalled(PushService.getAppContext(), pack, 0) == 1) {
                        shieldStatus = 1;
                        return;
                    }
                }
            } catch (Exception e) {
                PushLogger.errorMessage("calc the status of shield campaign msg exception");
            }

            // Reached when nothing matched or the scan threw, so errors leave the status at 0.
            shieldStatus = 0;
        }
    }

    public static boolean isShielded() {
        if (shieldStatus == -1) {
            calcShieldStatus((PushConfig.getInstance()).getShieldCampaignPackages(), false);
        }

        return shieldStatus == 1;
    }
}
