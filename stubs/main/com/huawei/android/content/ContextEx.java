/*
 * Stand-in for the device firmware's com.huawei.android.content.ContextEx, which this machine
 * lacks. It starts services and registers receivers for a given user as a plain Android device
 * does, through Context.startServiceAsUser and Context.registerReceiverAsUser.
 */
package com.huawei.android.content;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.UserHandle;

public class ContextEx {

    public static ComponentName startServiceAsUser(Context context, Intent intent, UserHandle user) {
        return context.startServiceAsUser(intent, user);
    }

    public static Intent registerReceiverAsUser(Context context, BroadcastReceiver receiver, UserHandle user,
            IntentFilter filter, String broadcastPermission, Handler scheduler) {
        return context.registerReceiverAsUser(receiver, user, filter, broadcastPermission, scheduler);
    }
}
