/*
 * Decides whether an installed package may use a permission by combining the package manager's
 * grant check with, from Android M on, the app op behind that permission. checkPermissionGranted
 * reports 0 for allowed and -1 for denied, and asks getAppUid for the uid the app-op check needs;
 * getAppUid returns -1 when the package cannot be looked up.
 */
package unnamed;

import android.app.AppOpsManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;

public abstract class AppPermissionChecker {
    private static int getAppUid(Context context, String packageName) {
        PackageManager packageManager = context.getPackageManager();

        try {
            return packageManager.getApplicationInfo(packageName, 0).uid;
        } catch (Exception e) {
            PushLogger.errorMessage("get application info for " + packageName + " failed");
            // -1 is the value checkPermissionGranted tests for, so any lookup failure, including
            // an unknown package, counts as denied.
            return -1;
        }
    }

    /**
     * Returns 0 if the package holds the permission and its app op is allowed, -1 otherwise.
     */
    public static int checkPermissionGranted(Context context, String packageName, String permission) {
        if (context.getPackageManager().checkPermission(permission, packageName) == PackageManager.PERMISSION_DENIED) {
            return -1;
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            // AppOpsManager.permissionToOp exists only from API 23, so on older releases the
            // package-manager grant alone decides.
            return 0;
        } else {
            String op = AppOpsManager.permissionToOp(permission);
            if (TextUtils.isEmpty(op)) {
                // A permission with no matching app op has nothing more to check, so the grant
                // stands.
                return 0;
            } else {
                AppOpsManager appOpsManager = context.getSystemService(AppOpsManager.class);
                if (appOpsManager == null) {
                    return -1;
                } else {
                    int uid = getAppUid(context, packageName);
                    if (uid == -1) {
                        return -1;
                    } else {
                        // noteOpNoThrow returns a mode instead of throwing, and any mode other
                        // than MODE_ALLOWED counts as denied.
                        return appOpsManager.noteOpNoThrow(op, uid, packageName) == AppOpsManager.MODE_ALLOWED ? 0 : -1;
                    }
                }
            }
        }
    }
}
