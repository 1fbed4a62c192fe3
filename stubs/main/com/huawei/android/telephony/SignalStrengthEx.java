/*
 * Stand-in for the device firmware's com.huawei.android.telephony.SignalStrengthEx, which this
 * machine lacks. It answers the signal strength in dBm as a plain Android device does, through
 * SignalStrength.getDbm() (Integer.MAX_VALUE when unknown).
 */
package com.huawei.android.telephony;

import android.telephony.SignalStrength;

public class SignalStrengthEx {

    public static int getDbm(SignalStrength signalStrength) {
        return signalStrength.getDbm();
    }
}
