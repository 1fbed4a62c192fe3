/*
 * Holds one lazily created client to the power kit service and asks it to grant resources.
 * Creating the instance starts a bind. PowerKitConnection later fills the package-private powerKit
 * field and counts down connectLatch, both of which it shares with this class. applyResource waits
 * up to 500 ms on that latch when not yet connected. If the wait ends without a service, it
 * rebinds and fails; otherwise it forwards the request and reports false on any error.
 */
package unnamed;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.os.RemoteException;

import com.huawei.android.pushagent.PushService;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class PowerKitClient {
    /**
     * Assigned only by PowerKitConnection callbacks; null means not connected.
     */
    PowerKitService powerKit;

    /**
     * Released by onServiceConnected, replaced with a new latch on disconnect, and set to null
     * after a wait finds the service connected.
     */
    CountDownLatch connectLatch = new CountDownLatch(1);

    private ServiceConnection connection = new PowerKitConnection(this);

    private PowerKitClient() {
        bindPowerKitService(PushService.getAppContext());
    }

    private Intent resolveServiceIntent(Context context, Intent implicitIntent) {
        // Exactly one match is required; zero or several matches fall back to a fixed package and
        // class. For example, two matching services give a size of 2, so the fixed component is
        // used.
        List<ResolveInfo> resolveInfoList = context.getPackageManager().queryIntentServices(implicitIntent, 0);
        String packageName;
        String className;
        if (resolveInfoList == null || resolveInfoList.size() != 1) {
            PushLogger.warn("not only one match for intent");
            packageName = "com.hihonor.powergenie";
            className = "com.hihonor.android.powerkit.PowerKitService";
        } else {
            ResolveInfo resolveInfo = resolveInfoList.get(0);
            packageName = resolveInfo.serviceInfo.packageName;
            className = resolveInfo.serviceInfo.name;
        }

        ComponentName component = new ComponentName(packageName, className);
        // Copies the implicit intent so its action is kept, then pins the component to make the
        // intent explicit.
        Intent explicitIntent = new Intent(implicitIntent);
        explicitIntent.setComponent(component);
        return explicitIntent;
    }

    public static PowerKitClient getInstance() {
        return InstanceHolder.instance;
    }

    private boolean waitForConnection() {
        try {
            // await returns false on timeout; either way the outcome is decided by powerKit below,
            // not by the latch.
            if (!connectLatch.await(500L, TimeUnit.MILLISECONDS)) {
                PushLogger.warn("the waiting time elapsed but power kit had not connected.");
            }
        } catch (InterruptedException e) {
            PushLogger.errorMessage("wait power kit connect error.");
        }

        if (powerKit != null) {
            PushLogger.forceInfoMessage("power service is connected.");
            // Once connected the latch is dropped; a later disconnect installs a fresh one.
            connectLatch = null;
            return true;
        }

        PushLogger.warn("power service is still not connected.");
        return false;
    }

    private void bindPowerKitService(Context context) {
        // Skips binding while a service is held, so repeated calls don't bind again while
        // connected.
        if (powerKit != null) {
            return;
        }
        try {
            Intent implicitIntent = new Intent("com.hihonor.android.powerkit.PowerKitService");
            Intent explicitIntent = resolveServiceIntent(context, implicitIntent);
            // The bind result is only logged; a bind that returns false leaves powerKit null, and
            // later waits time out.
            boolean isBind = context.bindService(explicitIntent, connection, Context.BIND_AUTO_CREATE);
            PushLogger.forceInfoMessage("bind power kit service, state: " + isBind);
        } catch (SecurityException e) {
            // A SecurityException from binding is logged and swallowed, leaving the client
            // unconnected.
            PushLogger.error("bind power kit service occur exception");
        }
    }

    public boolean applyResource(String category, long during) {
        // Short-circuits, so the wait runs only while powerKit is null. If the wait still fails, a
        // new bind is started for later calls and this request returns false.
        if (powerKit == null && !waitForConnection()) {
            bindPowerKitService(PushService.getAppContext());
            PushLogger.forceInfoMessage("power kit service is null.");
            return false;
        }

        boolean apply = false;
        try {
            // Sends this app's package name with the category and duration; the other arguments
            // are fixed values. A remote or other failure leaves apply false.
            apply = powerKit.applyResource(PushService.getAppContext().getPackageName(), true, category,
                    512, during, "push_trans_msg");
        } catch (RemoteException e) {
            PushLogger.error("apply for resource use occur remote exception");
        } catch (Exception e) {
            PushLogger.error("apply for resource use exception.");
        }
        PushLogger.forceInfoMessage(apply ? "apply for resource use succeed." : "apply for resource use failed.");
        return apply;
    }

    static class InstanceHolder {
        /**
         * Built on the first getInstance call, so the bind starts then; class initialization
         * ensures it is created once.
         */
        private static final PowerKitClient instance = new PowerKitClient();
    }
}
