/*
 * Stand-in for the device firmware's com.huawei.android.os.ServiceManagerEx, which this machine
 * lacks. It answers a system service's binder as a plain Android device does, through
 * android.os.ServiceManager.getService (null when no such service is registered).
 */
package com.huawei.android.os;

import android.os.IBinder;
import android.os.ServiceManager;

public class ServiceManagerEx {

    public static IBinder getService(String name) {
        return ServiceManager.getService(name);
    }
}
