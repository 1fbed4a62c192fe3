package unnamed;

import android.content.Context;

/**
 * What both adapters share.
 */
public abstract class AdapterBase {

    /**
     * The uid of the package for the given user, or -1 when it is not installed for that user or
     * the lookup fails.
     */
    public static int getUid(Context context, String pkgName, int userId) {
        try {
            return context.getPackageManager().getPackageUidAsUser(pkgName, userId);
        } catch (Exception e) {
            PushLogger.warn("get package uid failed");
        }
        return -1;
    }
}
