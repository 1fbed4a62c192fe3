/*
 * Stand-in for the device firmware's com.huawei.systemmanager.netassistant.HwNetworkManager, which
 * this machine lacks. The firmware lets the user switch mobile data or Wi-Fi off per app; a plain
 * Android device has no such switch, so every uid's policy is 0 (normal: neither network is
 * turned off).
 */
package com.huawei.systemmanager.netassistant;

import android.content.Context;

public class HwNetworkManager {

    private static final int POLICY_NORMAL = 0;

    public static HwNetworkManager getHwNetworkPolicyManager(Context context) {
        return new HwNetworkManager();
    }

    public int getHwUidPolicy(int uid) {
        return POLICY_NORMAL;
    }
}
