/*
 * Stand-in for the device firmware's
 * com.huawei.systemmanager.notificationmanager.HwNotificationManagerEx, which this machine lacks.
 * It answers another package's notification settings as a plain Android device does, through the
 * notification service's binder (NotificationManager.getService()).
 */
package com.huawei.systemmanager.notificationmanager;

import android.app.INotificationManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.os.RemoteException;

public class HwNotificationManagerEx {

    private final INotificationManager service;

    private HwNotificationManagerEx(INotificationManager service) {
        this.service = service;
    }

    public static HwNotificationManagerEx getNotificationManager() {
        return new HwNotificationManagerEx(NotificationManager.getService());
    }

    /** Reads the channel itself, not a conversation channel under it. */
    public NotificationChannel getNotificationChannelForPackage(String pkg, int uid, String channelId,
            boolean includeDeleted) throws RemoteException {
        return service.getNotificationChannelForPackage(pkg, uid, channelId, null, includeDeleted);
    }

    public boolean areNotificationsEnabledForPackage(String pkg, int uid) throws RemoteException {
        return service.areNotificationsEnabledForPackage(pkg, uid);
    }

    public void setNotificationsEnabledForPackage(String pkg, int uid, boolean enabled) throws RemoteException {
        service.setNotificationsEnabledForPackage(pkg, uid, enabled);
    }
}
