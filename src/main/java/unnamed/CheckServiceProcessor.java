/*
 * Takes the package and service class named in the intent and looks for them among the services
 * the ActivityManager reports as running. It logs one line with the message id, type and result,
 * and changes no state.
 */
package unnamed;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;

import java.util.List;

/**
 * Handles the delayed CHECK_SERVICE that BaseMessageHandler schedules after starting an app's
 * message service: logs whether that service is running by then.
 */
public class CheckServiceProcessor extends PushActionProcessor {
    @Override
    public void process(Context context, Intent intent) {
        String pkgName = intent.getStringExtra("PkgName");
        String serviceName = intent.getStringExtra("serviceName");
        boolean running = false;
        // Without an ActivityManager the list stays null, and the result is logged as not running.
        ActivityManager activityManager = context.getSystemService(ActivityManager.class);
        // Integer.MAX_VALUE asks for every running service, so the scan is not cut short.
        List<ActivityManager.RunningServiceInfo> services =
            activityManager == null ? null : activityManager.getRunningServices(Integer.MAX_VALUE);
        if (services != null) {
            for (ActivityManager.RunningServiceInfo info : services) {
                // Both the package and the class must match; a null pkgName or serviceName never
                // matches.
                if (info.service.getPackageName().equals(pkgName) && info.service.getClassName().equals(serviceName)) {
                    running = true;
                    break;
                }
            }
        }
        // A msgType of -1 means the intent carried no type extra.
        PushLogger.forceInfoMessage("check service of msg " + intent.getStringExtra("mcMsgId") + ", type "
            + intent.getIntExtra("msgType", -1) + ": " + pkgName + "/" + serviceName + " running " + running);
    }
}
