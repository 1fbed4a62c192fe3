/*
 * Stand-in for the device firmware's com.huawei.android.app.ActivityManagerEx, which this machine
 * lacks. It answers which user is in the foreground as a plain Android device does, through
 * ActivityManager.getCurrentUser().
 */
package com.huawei.android.app;

import android.app.ActivityManager;

public class ActivityManagerEx {

    public static int getCurrentUser() {
        return ActivityManager.getCurrentUser();
    }
}
