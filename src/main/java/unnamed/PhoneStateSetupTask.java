/*
 * Runs on the main thread after startMonitor posts it. It fetches the telephony service and, if no
 * listener exists yet, creates one and registers it through updateSubId.
 */
package unnamed;

import android.content.Context;
import android.telephony.TelephonyManager;

class PhoneStateSetupTask implements Runnable {
    final Context appContext;

    PhoneStateSetupTask(Context context) {
        this.appContext = context;
    }

    public void run() {
        PhoneStateMonitor.telephonyManager = (TelephonyManager)this.appContext.getSystemService("phone");

        // A task posted by an earlier startMonitor may already have registered the listener.
        if ((PhoneStateMonitor.telephonyManager != null) && (PhoneStateMonitor.phoneListener == null)) {
            // Locks this task object, not the PhoneStateMonitor class that startMonitor and
            // stopMonitor lock.
            synchronized (this) {
                PhoneStateMonitor.phoneListener = new PhoneStateMonitor.PhoneListener();
                PhoneStateMonitor.updateSubId();
            }
            PushLogger.forceInfoMessage("monitor phone state success");
        }
    }
}
