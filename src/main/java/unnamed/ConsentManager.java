package unnamed;

import android.content.Context;
import android.text.TextUtils;

import com.huawei.android.pushagent.core.support.entity.EnableConsentReq;
import com.huawei.android.pushagent.database.dao.AppConsent;

import java.util.Locale;

/**
 * Consent is stored in the database once it is ready, otherwise in preferences keyed by package
 * name plus user id.
 */
public class ConsentManager {
    public static void update(EnableConsentReq enableconsentreq)
    {
        if(enableconsentreq == null || TextUtils.isEmpty(enableconsentreq.getPackageName()))
        {
            PushLogger.forceWarnMessage("Invalid parameter");
            return;
        }
        if(AppContext.getInstance().isDatabaseSupported())
        {
            AppConsent appconsent = query(enableconsentreq.getPackageName(), String.valueOf(enableconsentreq.getUserId()));
            int i = enableconsentreq.isEnable() ? 1 : 0;
            // A row is inserted when it is missing and updated only when the flag differs. Single
            // quotes in the package name are doubled for the SQL literal.
            if(appconsent == null)
                DbUtils.insert2(new AppConsent(enableconsentreq.getPackageName(), enableconsentreq.getUserId(), i));
            else
            if(appconsent.getEnable() != i)
                DbUtils.updateBySql(String.format(Locale.ENGLISH, "update AppConsent set enable = '%s' where packageName = '%s' and userId = '%s'", new Object[] {
                    Integer.valueOf(i), enableconsentreq.getPackageName().replace("'", "''"), Integer.valueOf(enableconsentreq.getUserId())
                }));
        } else
        {
            String s = PushUtils.appendUserId(enableconsentreq.getPackageName(), enableconsentreq.getUserId());
            AppConsentPrefs.getInstance().setEnabled(s, enableconsentreq.isEnable());
        }
    }

    public static boolean isEnabled(String s, int i)
    {
        if(AppContext.getInstance().isDatabaseSupported())
        {
            AppConsent appconsent = query(s, String.valueOf(i));
            // A missing row counts as disabled.
            return appconsent != null && appconsent.getEnable() == 1;
        } else
        {
            String s1 = PushUtils.appendUserId(s, i);
            return AppConsentPrefs.getInstance().isPkgEnabled(s1);
        }
    }

    private static boolean remove(String s, int i)
    {
        if(AppContext.getInstance().isDatabaseSupported())
            return DbUtils.deleteWhere(AppConsent.class.getSimpleName(), "packageName = ? and userId = ?", new String[] {
                s, String.valueOf(i)
            });
        String s1 = PushUtils.appendUserId(s, i);
        AppConsentPrefs.getInstance().removeConsent(s1);
        // The preferences path always reports success.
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

    public static void onAppRemoved(Context context, String s, int i)
    {
        // A null context or an empty package name does nothing.
        if(context != null && !TextUtils.isEmpty(s))
            if(PackageHelper.isHostPackage(s))
            {
                // Removing the host package clears all consent only when the host version is below
                // 60500300; otherwise nothing is removed.
                if(PackageHelper.getHostVersionCode() < 60500300L)
                    removeAll();
            } else
            {
                remove(s, i);
                return;
            }
    }

    private static AppConsent query(String s, String s1)
    {
        return DbUtils.queryOne(AppConsent.class, "packageName = ? and userId = ?", new String[] {
            s, s1
        });
    }
}
