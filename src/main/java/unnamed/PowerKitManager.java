/*
 * Keeps one connection to the power kit through PowerKitProxy and uses it to apply for resources
 * and to set push message types. Connection state lives in static fields shared with
 * PowerKitCallback. onConnected sets powerReady and releases connectLatch; onDisconnected clears
 * the flag and arms a new latch. Each request checks powerReady and waits up to 500 ms on the
 * latch when not ready. It then gets the service object from PowerKitProxy.connect, with the same
 * listener, before calling it.
 */
package unnamed;

import android.os.RemoteException;

import com.huawei.android.pushagent.PushService;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class PowerKitManager {
    /**
     * Written by the callback and read by request threads; true from onConnected until the next
     * onDisconnected.
     */
    private static boolean powerReady;
    /**
     * Null after a wait has seen the connection; otherwise the latch that onConnected counts down.
     */
    private static CountDownLatch connectLatch;
    private PowerKitCallback listener = null;

    private PowerKitManager() {
        init();
    }

    private void init() {
        // The latch is armed before connect, so a connection reported during or after that call
        // has a latch to release.
        setConnectLatch(new CountDownLatch(1));
        this.listener = new PowerKitCallback();
        PowerKitProxy.connect(PushService.getAppContext(), this.listener);
    }

    private static void setConnectLatch(CountDownLatch latch) {
        connectLatch = latch;
    }

    private boolean waitForConnection() {
        // Read once: a waiter that saw the connection clears the shared latch.
        CountDownLatch latch = connectLatch;
        try {
            if ((latch != null) && !latch.await(500, TimeUnit.MILLISECONDS)) {
                PushLogger.warn("the waiting time elapsed but power kit had not connected.");
            }
        } catch (InterruptedException e) {
            PushLogger.errorMessage("wait power kit connect error.");
        }

        // Success is decided by powerReady, not by whether the await timed out; a null latch skips
        // waiting altogether.
        if (powerReady) {
            PushLogger.forceInfoMessage("power service is connected.");
            setConnectLatch(null);
            return true;
        }

        PushLogger.warn("power service is still not connected.");
        return false;
    }

    public static PowerKitManager getInstance() {
        return InstanceHolder.instance;
    }

    public boolean applyResource(String category, long during, boolean isTransMsg) {
        if (!isTransMsg) {
            // Non-transfer requests apply only when the configured mode is 1; any other mode
            // returns true without asking, so mode 0 gives true at once. Transfer requests skip
            // this check.
            if (HwConfigHolder.getInstance().getNetworkApplyMode() != 1) {
                PushLogger.forceInfoMessage("do not need to apply net.");
                return true;
            }
        }

        if (!powerReady) {
            PushLogger.warn("power sever is not ready, need to wait.");
            if (!waitForConnection()) {
                return false;
            }
        }

        boolean apply = false;
        try {
            // The category and duration go to the proxy's applyResource with fixed values for the
            // rest; any exception leaves apply false.
            apply = PowerKitProxy.connect(PushService.getAppContext(), this.listener).applyResource(category,
                    512, during, "user-push_trans_msg");
        } catch (RemoteException e) {
            PushLogger.warn("apply for resource use remote exception.");
        } catch (Exception e) {
            PushLogger.warn("apply for resource use exception.");
        }
        PushLogger.forceInfoMessage(apply ? "apply for resource use success." : "apply for resource use failed.");
        return apply;
    }

    public boolean setPushMessageType(String businessType, int messageType) {
        // Both branches make the same call, and the second runs only after a successful wait. Only
        // RemoteException is caught, ending in false below; other exceptions reach the caller.
        if (powerReady) {
            try {
                return PowerKitProxy.connect(PushService.getAppContext(), this.listener).setPushMessageType(businessType, messageType);
            } catch (RemoteException e) {
                PushLogger.forceError("power kit setPushMessageType exception", e);
            }
        } else {
            PushLogger.forceInfoMessage("power sever is not ready,need to wait.");
            if (waitForConnection()) {
                try {
                    return PowerKitProxy.connect(PushService.getAppContext(), this.listener).setPushMessageType(businessType, messageType);
                } catch (RemoteException e) {
                    PushLogger.forceError("power kit setPushMessageType exception", e);
                }
            }
        }
        return false;
    }

    static class PowerKitCallback implements PowerKitListener {
        private PowerKitCallback() {
        }

        @Override
        public void onDisconnected() {
            PushLogger.warn("power kit is disconnected.");
            // Clearing the flag and arming a new latch makes the next request wait up to 500 ms
            // again.
            PowerKitManager.powerReady = false;
            PowerKitManager.setConnectLatch(new CountDownLatch(1));
        }

        @Override
        public void onConnected() {
            PushLogger.forceInfoMessage("power kit is connected.");
            PowerKitManager.powerReady = true;
            // Copied to a local so the null check and countDown use one latch even if a waiter
            // clears the field in between.
            CountDownLatch latch = PowerKitManager.connectLatch;
            if (latch != null) {
                latch.countDown();
            }
        }
    }

    static class InstanceHolder {
        private static final PowerKitManager instance = new PowerKitManager();
    }
}
