/*
 * Notification listener that registers itself with the system through reflection and forwards
 * posted and removed notifications to the sticky-material and live-notification handlers. A single
 * instance is created lazily with double-checked locking over a volatile field.
 * registerSystemService and unregisterSystemService look up registerAsSystemService and
 * unregisterAsSystemService by name and invoke them on that instance; a NoSuchMethodException
 * there is only logged. isConnected mirrors the connect and disconnect callbacks. The
 * three-argument removal callback also resends the delete intent of the agent's own notifications
 * on Honor devices, and for user 0 updates the sticky state.
 */
package com.huawei.android.pushagent.model.listener;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

import com.huawei.android.pushagent.PushService;

import java.lang.reflect.Method;
import java.util.Objects;

import unnamed.BuildChecker;
import unnamed.LiveNotifyHandler;
import unnamed.PushLogger;
import unnamed.StickyMaterialManager;
import unnamed.UserIdUtils;

public class PushNotificationListener extends NotificationListenerService {
    private static volatile PushNotificationListener INSTANCE = null;

    private final Context context;

    private boolean isConnected = false;

    /**
     * Private, so instances come only from getInstance.
     */
    private PushNotificationListener(Context context) {
        this.context = context;
    }

    private boolean isPushAgentNotification(StatusBarNotification sbn) {
        // Below API 29 it checks for an origin-sender-package key in the extras. From API 29 on it
        // compares the op package with the agent's package name.
        if (Build.VERSION.SDK_INT < 29) {
            return sbn.getNotification().extras.containsKey("hw_origin_sender_package_name");
        }
        return "com.huawei.android.pushagent".equals(sbn.getOpPkg());
    }

    /**
     * The context from the first call is kept. Later calls ignore their argument and return the
     * same instance.
     */
    public static PushNotificationListener getInstance(Context context) {
        if (INSTANCE == null) {
            synchronized (PushNotificationListener.class) {
                if (INSTANCE == null) {
                    INSTANCE = new PushNotificationListener(context);
                }
            }
        }
        return INSTANCE;
    }

    public boolean isConnected() {
        return this.isConnected;
    }

    public void registerSystemService() {
        try {
            // Builds the component from this class's own package and canonical name, so the
            // listener registers itself.
            ComponentName componentName = new ComponentName(Objects.requireNonNull(getClass().getPackage()).getName(), getClass().getCanonicalName());
            // getMethod also finds public inherited methods, so the lookup resolves to
            // NotificationListenerService's (Context, ComponentName, int) method when the platform
            // has one.
            Method method = Class.forName(Objects.requireNonNull(getClass().getCanonicalName())).getMethod("registerAsSystemService", Context.class, ComponentName.class, Integer.TYPE);
            PushNotificationListener instance = getInstance(this.context);
            // Registers for the current user id, not a fixed user.
            method.invoke(instance, this.context, componentName, UserIdUtils.getCurrentUserId());
        } catch (NoSuchMethodException e) {
            PushLogger.warn("registerAsSystemService NoSuchMethodException.");
        } catch (Exception e) {
            PushLogger.error("registerAsSystemService exception.", e);
        }
    }

    public void unregisterSystemService() {
        try {
            Method method = Class.forName(Objects.requireNonNull(getClass().getCanonicalName())).getMethod("unregisterAsSystemService");
            PushNotificationListener instance = getInstance(this.context);
            method.invoke(instance);
        } catch (NoSuchMethodException e) {
            PushLogger.errorMessage("unregisterAsSystemService NoSuchMethodException.");
        } catch (Exception e) {
            PushLogger.error("unregisterAsSystemService exception.", e);
        }
    }

    /**
     * Drops the old registration, if any, and registers again; the system then calls
     * onListenerConnected.
     */
    public void reconnect() {
        unregisterSystemService();
        registerSystemService();
    }

    @Override // android.service.notification.NotificationListenerService
    public void onListenerConnected() {
        PushLogger.info("PushNotificationListener connected.");
        this.isConnected = true;
    }

    @Override // android.service.notification.NotificationListenerService
    public void onListenerDisconnected() {
        PushLogger.info("PushNotificationListener disconnected.");
        this.isConnected = false;
    }

    @Override // android.service.notification.NotificationListenerService
    public void onNotificationPosted(StatusBarNotification sbn) {
        super.onNotificationPosted(sbn);
        StickyMaterialManager.onNotificationPosted(sbn);
        LiveNotifyHandler.onLiveNotificationPosted(sbn);
    }

    @Override // android.service.notification.NotificationListenerService
    public void onNotificationPosted(StatusBarNotification sbn, NotificationListenerService.RankingMap rankingMap) {
        // Only calls the superclass. The platform implementation passes this on to the
        // one-argument overload, where the handlers run.
        super.onNotificationPosted(sbn, rankingMap);
    }

    @Override // android.service.notification.NotificationListenerService
    public void onNotificationRemoved(StatusBarNotification sbn) {
        super.onNotificationRemoved(sbn);
        LiveNotifyHandler.removeLiveRecord(sbn);
    }

    @Override // android.service.notification.NotificationListenerService
    public void onNotificationRemoved(StatusBarNotification sbn, NotificationListenerService.RankingMap rankingMap) {
        super.onNotificationRemoved(sbn, rankingMap);
    }

    @Override // android.service.notification.NotificationListenerService
    public void onNotificationRemoved(StatusBarNotification sbn, NotificationListenerService.RankingMap rankingMap, int reason) {
        super.onNotificationRemoved(sbn, rankingMap, reason);
        // Every removal is reported first, before the device and user checks below.
        LiveNotifyHandler.reportLiveNotification(sbn, 5, reason, -1);
        // All three conditions must hold. Reason 8 is compared with the system-supplied removal
        // reason.
        if (BuildChecker.isHonorDevice() && isPushAgentNotification(sbn) && reason == 8) {
            PushLogger.forceDebug("honor system ui removed.");
            // A null delete intent skips the resend. Otherwise the intent is sent with
            // removed_reason 1 added as a fill-in extra.
            PendingIntent deleteIntent = sbn.getNotification().deleteIntent;
            if (deleteIntent != null) {
                Intent intent = new Intent();
                intent.putExtra("removed_reason", 1);
                try {
                    PushLogger.forceDebug("Now sending the delete intent.");
                    // Uses the app context from PushService and request code 0. A cancelled
                    // PendingIntent is only logged.
                    deleteIntent.send(PushService.getAppContext(), 0, intent);
                } catch (PendingIntent.CanceledException e) {
                    PushLogger.error("Call PendingIntent send occurs CanceledException.");
                }
            }
        }
        // The sticky handling below runs only for user 0. Other users stop after the report and
        // the Honor check.
        if (UserIdUtils.getCurrentUserId() != 0) {
            return;
        }
        // Reason 3 clears the whole sticky task. Any other reason hands the single notification to
        // the manager.
        if (reason == 3) {
            StickyMaterialManager.clearStickyTask();
        } else {
            StickyMaterialManager.onNotificationRemoved(sbn);
        }
    }
}
