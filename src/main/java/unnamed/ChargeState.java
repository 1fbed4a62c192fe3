/*
 * Reports whether the device is charging, preferring a value pushed in through setChargeState over
 * a live BatteryManager query.
 */
package unnamed;

import android.content.Context;
import android.os.BatteryManager;

public class ChargeState
{
    /**
     * -1 means nothing has been pushed yet; any other value counts as charging unless it is 0.
     */
    private static volatile int chargeState = -1;

    public static boolean isCharging(Context context)
    {
        boolean ret = true;

        if (-1 == chargeState)
        {
            BatteryManager batteryManager = (BatteryManager) context.getSystemService(Context.BATTERY_SERVICE);
            // Without a BatteryManager the answer is not charging.
            ret = (null != batteryManager ? batteryManager.isCharging() : false);
            PushLogger.forceInfoMessage(ret ? "charging" : "not charging");
        }
        else
        {
            ret = (0 != chargeState);
            PushLogger.forceInfoMessage(ret ? "charging" : "not charging");
        }

        return ret;
    }

    public static void setChargeState(int newChargeState)
    {
        ChargeState.chargeState = newChargeState;
    }
}
