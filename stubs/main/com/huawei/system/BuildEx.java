/*
 * Stand-in for the device firmware's com.huawei.system.BuildEx, which OsInfo asks for the OS brand
 * by reflection. The brand is read from the system property "device.os_brand"; without it the
 * device answers "android", as a plain Android phone would.
 */
package com.huawei.system;

import unnamed.SystemPropertyUtils;

public class BuildEx {

    public static String getOsBrand() {
        return SystemPropertyUtils.getString("device.os_brand", "android");
    }
}
