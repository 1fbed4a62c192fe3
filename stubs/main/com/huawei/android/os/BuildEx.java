/*
 * Stand-in for the device firmware's com.huawei.android.os.BuildEx, which this machine lacks. A
 * plain Android device has no firmware UDID, so getUDID() answers null ("not available") rather
 * than an invented id.
 */
package com.huawei.android.os;

public class BuildEx {

    public static String getUDID() {
        return null;
    }
}
