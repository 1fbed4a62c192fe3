/*
 * Records, per package name and user id, whether push consent is enabled. Each call chooses its
 * store: the AppConsent database table when the app context reports database support, and
 * AppConsentPrefs otherwise. In the preferences path the key is built by PushUtils.appendUserId
 * from package name and user id. update writes a record, isEnabled reads one, and remove,
 * removeAll and onAppRemoved delete them.
 */
package unnamed;

import android.content.Context;
import android.text.TextUtils;

import com.huawei.android.pushagent.core.support.entity.EnableConsentReq;
import com.huawei.android.pushagent.database.dao.AppConsent;

import java.util.Locale;

public class ConsentManager {
    public static void update(EnableConsentReq req)
    {
        // A null request or an empty package name is only logged, and nothing is written.
        if(req == null || TextUtils.isEmpty(req.getPackageName()))
        {
            PushLogger.forceWarnMessage("Invalid parameter");
            return;
        }
        if(AppContext.getInstance().isDatabaseSupported())
        {
            AppConsent consent = query(req.getPackageName(), String.valueOf(req.getUserId()));
            // Consent is stored as 1 or 0. A row is inserted only when none exists for the package
            // and user pair, and an existing row is rewritten only when its value differs, so a
            // repeated identical request changes nothing.
            int enable = req.isEnable() ? 1 : 0;
            if(consent == null)
                DbUtils.insert(new AppConsent(req.getPackageName(), req.getUserId(), enable));
            else
            if(consent.getEnable() != enable)
                DbUtils.updateBySql(String.format(Locale.ENGLISH, "update AppConsent set enable = '%s' where packageName = '%s' and userId = '%s'",
                    enable, req.getPackageName().replace("'", "''"), req.getUserId()));
        } else
        {
            String key = PushUtils.appendUserId(req.getPackageName(), req.getUserId());
            AppConsentPrefs.getInstance().setEnabled(key, req.isEnable());
        }
    }

    public static boolean isEnabled(String pkgName, int userId)
    {
        if(AppContext.getInstance().isDatabaseSupported())
        {
            AppConsent consent = query(pkgName, String.valueOf(userId));
            // A missing row counts as not enabled, matching the false default of the preferences
            // path.
            return consent != null && consent.getEnable() == 1;
        } else
        {
            String key = PushUtils.appendUserId(pkgName, userId);
            return AppConsentPrefs.getInstance().isPkgEnabled(key);
        }
    }

    /**
     * Returns the database delete result, or true in the preferences path, where removeConsent
     * gives no result.
     */
    private static boolean remove(String pkgName, int userId)
    {
        if(AppContext.getInstance().isDatabaseSupported())
            return DbUtils.deleteWhere(AppConsent.class.getSimpleName(), "packageName = ? and userId = ?", new String[] {
                pkgName, String.valueOf(userId)
            });
        String key = PushUtils.appendUserId(pkgName, userId);
        AppConsentPrefs.getInstance().removeConsent(key);
        return true;
    }

    public static void removeAll()
    {
        PushLogger.forceInfoMessage("delete all consent record");
        if(AppContext.getInstance().isDatabaseSupported())
            DbUtils.deleteTable((new AppConsent()).getDefaultTableName());
        else
            AppConsentPrefs.getInstance().clearAll();
    }

    public static void onAppRemoved(Context context, String pkgName, int userId)
    {
        // A null context or an empty package name does nothing.
        if(context != null && !TextUtils.isEmpty(pkgName))
            if(PackageHelper.isHostPackage(pkgName))
            {
                // When the removed package is the host package, all consent records are cleared,
                // but only if the host version code is below 60500300; otherwise nothing is
                // deleted. Any other package loses only its own record for the given user.
                if(PackageHelper.getHostVersionCode() < 60500300L)
                    removeAll();
            } else
            {
                remove(pkgName, userId);
                return;
            }
    }

    private static AppConsent query(String pkgName, String userId)
    {
        return DbUtils.queryOne(AppConsent.class, "packageName = ? and userId = ?", new String[] {
            pkgName, userId
        });
    }
}
