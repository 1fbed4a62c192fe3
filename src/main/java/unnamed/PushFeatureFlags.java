package unnamed;

import android.content.Context;
import android.provider.Settings;

import com.huawei.android.pushagent.PushService;

/**
 * 读取系统设置中的 push 能力开关位<br>
 *
 */
public abstract class PushFeatureFlags {

    /**
     * Read once at class load, so later changes to the setting are not seen by this process. A
     * missing setting defaults to 0, which makes every check false.
     */
    private static final int pushFeatureFlag;

    static {
        Context context = PushService.getAppContext();
        pushFeatureFlag = Settings.Global.getInt(context.getContentResolver(), "notification.push.feature.enabled", 0);
    }

    /**
     * Get whether support push capability
     * 
     * @return 具备基本push能力返回true，不具备返回false
     */
    public static boolean supportsPushBase() {
        // Bits 0, 1 and 4 map to the base, extended and advanced checks.
        return BitUtil.isBitSet(pushFeatureFlag, 0);
    }

    /**
     * Get whether support push capability
     * 
     * @return 具备扩展push能力返回true，不具备返回false
     */
    public static boolean supportsPushExtended() {
        return BitUtil.isBitSet(pushFeatureFlag, 1);
    }

    /**
     * Get whether support push capability
     * 
     * @return 具备高级push能力返回true，不具备返回false
     */
    public static boolean supportsPushAdvanced() {
        return BitUtil.isBitSet(pushFeatureFlag, 4);
    }

}
