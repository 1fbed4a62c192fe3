/*
 * Packs the screen, idle, battery and smart-power state into one byte and flags when it differs
 * from the previous call. It also tracks power-mode changes: onModeChanged raises a pending flag
 * when the mode goes from 0 to 1, and a switch to another mode or reset clears it. reset also
 * forces the next getDeviceStatus call to report a change. All of this state is static and shared.
 */
package unnamed;

import android.app.KeyguardManager;
import android.content.Context;
import android.os.BatteryManager;
import android.os.PowerManager;

import com.huawei.android.pushagent.PushService;

public class PowerStatus {
    /**
     * -128 is a sentinel that no packed status (0 to 43) can equal, so the first call after class
     * load or reset always reports a change.
     */
    private static byte lastStatus;
    private static byte lastMode;
    private static volatile boolean pending;

    static {
        lastStatus = -128;
        lastMode = ScreenState.getScreenState();
    }

    public PowerStatus() {
    }

    public static synchronized byte getDeviceStatus() {
        boolean screenOffOrLocked;
        boolean deviceIdle;
        Context context = PushService.getAppContext();

        KeyguardManager keyguardMgr = ((KeyguardManager) context.getSystemService("keyguard"));
        PowerManager powerMgr = ((PowerManager) context.getSystemService("power"));

        // Counts as screen off or locked unless the device is interactive and the keyguard is
        // unlocked.
        if (powerMgr.isInteractive() && !keyguardMgr.isKeyguardLocked()) {
            screenOffOrLocked = false;
        } else {
            screenOffOrLocked = true;
        }

        deviceIdle = powerMgr.isDeviceIdleMode();

        int batteryLevel = PowerStatus.getBatteryLevelStatus();
        int smartPower = PowerStatus.getSmartPowerLevel();
        // 位布局: bit0 屏幕不可交互或已锁屏, bit1 idle 模式, bit2-3 电量等级, bit4-5 智能省电等级
        int status = (smartPower << 4) + (batteryLevel << 2) + ((deviceIdle ? 1 : 0) << 1) + (screenOffOrLocked ? 1 : 0);

        // 与上次状态不同时，返回值额外置上 64 作为变化标记，但记录的仍是原始状态
        int changedStatus = status;
        if (status != lastStatus) {
            PushLogger.forceDebug("current status is different from last status");
            // 64 is above the largest packed value of 43, so the change flag never collides with
            // status bits.
            changedStatus += 64;
        }

        if (PushLogger.isDebugEnabled()) {
            PushLogger.forceDebug("last device status " + lastStatus + ", current status contains bit changed is " + changedStatus);
        }
        // The raw status is stored without the flag, so the next comparison uses unflagged values.
        lastStatus = ((byte) status);
        return (byte) changedStatus;
    }

    public static boolean isPending() {
        return pending;
    }

    public static synchronized void reset() {
        lastStatus = -128;
        pending = false;
    }

    private static int getBatteryLevelStatus() {
        Context context = PushService.getAppContext();
        BatteryManager bm = ((BatteryManager) context.getSystemService("batterymanager"));
        int currentLevel = bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);

        // Above 20 percent gives 0, 10 to 20 gives 1, and below 10 gives 2.
        if (currentLevel > 20) {
            return 0;
        } else if (currentLevel < 10) {
            return 2;
        } else {
            return 1;
        }
    }

    private static int getSmartPowerLevel() {
        int smartMode = SystemPropertyUtils.getInt("persist.sys.smart_power", 0);
        // Mode 1 maps to 1 and mode 4 maps to 2; modes 2 and 3, an unset property and all other
        // values map to 0.
        if ((smartMode == 3) || (smartMode == 2)) {
            return 0;
        } else if (smartMode == 4) {
            return 2;
        } else {
            if (smartMode == 1) {
                return 1;
            }
        }
        return 0;
    }

    public static void setPending(boolean pending) {
        PowerStatus.pending = pending;
    }

    public static boolean isEnable() {
        return ((PushConfig.isSwitchOn(5)) && (AvailabilityChecker.isAvailable(PushService.getAppContext())));
    }

    public static void onModeChanged(int powerMode) {
        // Only a change from 0 to 1 sets pending; repeated 1s keep it as it is, and any value
        // other than 1 clears it and records mode 0.
        if (powerMode == 1) {
            if (lastMode == 0) {
                pending = true;
            }
            lastMode = 1;
        } else {
            pending = false;
            lastMode = 0;
        }
    }

}
