/*
 * Listens for Bluetooth adapter-state and ACL link broadcasts and passes link changes to
 * WatchConnectionMonitor. onReceive checks each intent with PushUtils.isIntentValid, then gives
 * dispatchIntent to AsyncTaskRunner.execute. handleAction only logs adapter-state changes, reports
 * the peer address on a disconnect, and sends connects through handleAclConnected, which acts only
 * on devices whose major class is phone. registerActions subscribes the receiver to exactly these
 * three actions.
 */
package com.huawei.android.pushagent.receiver;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import unnamed.AsyncTaskRunner;
import unnamed.IntentExtras;
import unnamed.ConnectManager;
import unnamed.PushUtils;
import unnamed.PushLogger;
import unnamed.WatchConnectionMonitor;

public class BlueToothManageReceiver extends BroadcastReceiver {
    private void handleAction(Intent intent) {
        String action = intent.getAction();

        // Intents without an action are dropped before the switch, because switching on a null
        // String throws NullPointerException.
        if (action == null) {
            return;
        }

        switch (action) {
            case BluetoothAdapter.ACTION_STATE_CHANGED:
                // A missing state extra is logged as -1, a value no BluetoothAdapter state
                // constant uses.
                PushLogger.forceInfoMessage("bluetooth state is " + IntentExtras.getIntExtra(intent, BluetoothAdapter.EXTRA_STATE, -1));
                break;
            case BluetoothDevice.ACTION_ACL_CONNECTED:
                PushLogger.forceInfoMessage("bluetooth is connected");
                handleAclConnected(intent);
                break;
            case BluetoothDevice.ACTION_ACL_DISCONNECTED:
                PushLogger.forceInfoMessage("bluetooth is disconnected");
                BluetoothDevice peer = (BluetoothDevice) IntentExtras.getParcelableExtra(intent, BluetoothDevice.EXTRA_DEVICE);
                // A disconnect intent without a device extra is logged but not reported to the
                // monitor.
                if (peer != null) {
                    WatchConnectionMonitor.getInstance().onDeviceDisconnected(peer.getAddress());
                }
                break;
            default:
                return;
        }
    }

    private void handleAclConnected(Intent intent) {
        BluetoothDevice device = (BluetoothDevice) IntentExtras.getParcelableExtra(intent, BluetoothDevice.EXTRA_DEVICE);
        // A missing device is ignored silently, while a missing class below is logged as an error;
        // without either, the link cannot be classified.
        if (device == null) {
            return;
        }

        BluetoothClass bluetoothClass = device.getBluetoothClass();
        if (bluetoothClass == null) {
            PushLogger.errorMessage("BluetoothClass is null");
            return;
        }

        // Only links to phones are reported; every other major device class is ignored.
        if (bluetoothClass.getMajorDeviceClass() == BluetoothClass.Device.Major.PHONE) {
            WatchConnectionMonitor.getInstance().onPhoneConnected(device.getAddress());
            ConnectManager.getInstance().shouldSkipConnect();
        }
    }

    private void dispatchIntent(Intent intent) {
        handleAction(intent);
    }

    /**
     * Nothing declares these actions elsewhere, so the receiver registers itself for them.
     */
    public void registerActions(Context context) {
        IntentFilter actionFilter = new IntentFilter();
        actionFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        actionFilter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
        actionFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        PushUtils.registerReceiver(context, this, actionFilter, null);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!PushUtils.isIntentValid(context, intent)) {
            return;
        }
        // Validation runs inside onReceive, and the rest of the handling is handed to
        // AsyncTaskRunner.execute with the intent captured by the lambda.
        AsyncTaskRunner.execute(() -> dispatchIntent(intent));
    }
}
