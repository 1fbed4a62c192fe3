/*
 * Stand-in for the device firmware's com.huawei.android.content.pm.PackageManagerEx, which this
 * machine lacks. It answers package lookups for a given user as a plain Android device does: the
 * public PackageManager calls for the calling process's own user, and PackageManager's *AsUser
 * calls for any other user.
 */
package com.huawei.android.content.pm;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Process;

import java.util.List;

public class PackageManagerEx {

    /** Returns null when the package is not installed for that user. */
    public static ApplicationInfo getApplicationInfoAsUser(PackageManager packageManager, String packageName,
            int flags, int userId) {
        try {
            if (isOwnUser(userId)) {
                return packageManager.getApplicationInfo(packageName, flags);
            }
            return packageManager.getApplicationInfoAsUser(packageName, flags, userId);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public static PackageInfo getPackageInfoAsUser(PackageManager packageManager, String packageName, int flags,
            int userId) throws PackageManager.NameNotFoundException {
        if (isOwnUser(userId)) {
            return packageManager.getPackageInfo(packageName, flags);
        }
        return packageManager.getPackageInfoAsUser(packageName, flags, userId);
    }

    public static List<ResolveInfo> queryIntentActivitiesAsUser(PackageManager packageManager, Intent intent,
            int flags, int userId) {
        if (isOwnUser(userId)) {
            return packageManager.queryIntentActivities(intent, flags);
        }
        return packageManager.queryIntentActivitiesAsUser(intent, flags, userId);
    }

    private static boolean isOwnUser(int userId) {
        return userId == Process.myUserHandle().getIdentifier();
    }
}
