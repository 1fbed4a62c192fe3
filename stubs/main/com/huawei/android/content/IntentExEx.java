/*
 * Stand-in for the device firmware's com.huawei.android.content.IntentExEx, which this machine
 * lacks. It answers the flag that lets a broadcast reach receivers of background apps, which a
 * plain Android device defines as Intent.FLAG_RECEIVER_INCLUDE_BACKGROUND (0x01000000).
 */
package com.huawei.android.content;

import android.content.Intent;

public class IntentExEx {

    public static int getFlagReceiverIncludeBackground() {
        return Intent.FLAG_RECEIVER_INCLUDE_BACKGROUND;
    }
}
