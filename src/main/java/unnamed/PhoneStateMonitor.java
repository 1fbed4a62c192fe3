/*
 * Watches signal strength and call state for the default data subscription. The listener stores
 * the last SignalStrength, pushes the cell level into NetworkStateMonitor and keeps a call-active
 * flag. startMonitor posts PhoneStateSetupTask to the main thread, which creates the listener and
 * registers it through updateSubId. stopMonitor stops listening and clears the listener, so a
 * later start can register again. When the default data subscription changes, the listener
 * re-targets itself instead of handling that event.
 */
package unnamed;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import com.huawei.android.pushagent.PushService;

import java.lang.reflect.Field;

public class PhoneStateMonitor {
    /**
     * Read when the class loads and updated by the listener whenever the default data subscription
     * differs.
     */
    private static int defaultSubId = SubscriptionManager.getDefaultDataSubscriptionId();

    private static SignalStrength lastSignalStrength;
    private static volatile boolean callActive = false;

    static TelephonyManager telephonyManager;
    static PhoneStateListener phoneListener;

    public static boolean isCallActive() {
        return callActive;
    }

    public static SignalStrength getLastSignalStrength() {
        return lastSignalStrength;
    }

    /**
     * Returns early when a listener already exists or PushUtils.isOobeCompleteOrAgreed is false.
     * The listener is set later on the main thread, so this check does not see a task that is
     * still pending; the setup task checks again.
     */
    public static synchronized void startMonitor() {
        if (phoneListener != null) {
            return;
        }
        Context context = PushService.getAppContext();
        if (!PushUtils.isOobeCompleteOrAgreed(context, context.getPackageName())) {
            return;
        }
        PushLogger.forceDebug("begin monitor phone state");
        new Handler(Looper.getMainLooper()).post(new PhoneStateSetupTask(context));
    }

    /**
     * Writes defaultSubId into the listener's mSubId field through reflection, then registers the
     * listener for signal strength and call state. A reflection failure is logged, and the listen
     * call still runs.
     */
    static void updateSubId() {
        try {
            Field subIdField = PhoneStateListener.class.getDeclaredField("mSubId");
            subIdField.setAccessible(true);
            subIdField.set(phoneListener, defaultSubId);
        } catch (Exception e) {
            PushLogger.forceError("update default mSubId occur err", e);
        }
        if (telephonyManager != null) {
            telephonyManager.listen(phoneListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS | PhoneStateListener.LISTEN_CALL_STATE);
        }
    }

    /**
     * Clearing phoneListener lets a later startMonitor register again; telephonyManager is kept.
     */
    public static synchronized void stopMonitor(Context context) {
        if ((telephonyManager == null) || (phoneListener == null)) {
            return;
        }
        telephonyManager.listen(phoneListener, PhoneStateListener.LISTEN_NONE);
        phoneListener = null;
    }

    static class PhoneListener extends PhoneStateListener {
        public void onCallStateChanged(int state, String incomingNumber) {
            int currentSubId = SubscriptionManager.getDefaultDataSubscriptionId();
            // When the default subscription has changed, the listener is re-pointed and
            // re-registered, and this event is dropped without processing.
            if (defaultSubId != currentSubId) {
                defaultSubId = currentSubId;
                updateSubId();
                return;
            }
            super.onCallStateChanged(state, incomingNumber);

            switch (state) {
                case TelephonyManager.CALL_STATE_RINGING:
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    PushLogger.forceDebug("call state ringing or off hook");
                    // The flag is set only on mobile with sub type below 20; otherwise it keeps
                    // its previous value.
                    if ((NetworkStateMonitor.getInstance().getNetType() == 0) && (NetworkStateMonitor.getInstance().getNetSubType() < 20)) {
                        callActive = true;
                    }
                    return;
                case TelephonyManager.CALL_STATE_IDLE:
                    PushLogger.forceInfoMessage("call state idle send detect channel message to server");
                    callActive = false;
                    // Going idle clears the flag and hands channel detection and the force-skip
                    // setting to a background task.
                    AsyncTaskRunner.execute(new IdleDetectTask());
                    break;
                default:
            }
        }

        public void onSignalStrengthsChanged(SignalStrength signalStrength) {
            int currentSubId = SubscriptionManager.getDefaultDataSubscriptionId();
            if (defaultSubId != currentSubId) {
                defaultSubId = currentSubId;
                updateSubId();
                return;
            }
            // The level feeds isGoodNetwork; the raw SignalStrength is kept for the dBm read in
            // getSignalQuality.
            int cellLevel = signalStrength.getLevel();
            NetworkStateMonitor.getInstance().setCellLevel(cellLevel);
            lastSignalStrength = signalStrength;
        }

        static class IdleDetectTask implements Runnable {
            private IdleDetectTask() {
            }

            public void run() {
                ConnectManager.getInstance().detectChannel(true);
                ConnectManager.getPushConnection().setForceSkip(true);
            }
        }
    }
}
