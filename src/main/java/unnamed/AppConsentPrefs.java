/*
 * Stores per-key consent flags in the preferences store named "push_app_consent", reached through
 * a singleton that is held only weakly and rebuilt when collected.
 */
package unnamed;

import java.lang.ref.WeakReference;

public class AppConsentPrefs extends PushPreferences {
    private static WeakReference<AppConsentPrefs> instance;

    private AppConsentPrefs()
    {
        super("push_app_consent");
    }

    /**
     * Synchronized so two callers that both find the reference cleared cannot build separate
     * instances; the static block seeds the first one.
     */
    public static synchronized AppConsentPrefs getInstance()
    {
        AppConsentPrefs current = instance.get();
        if(current == null)
        {
            current = new AppConsentPrefs();
            instance = new WeakReference<>(current);
        }
        return current;
    }

    public boolean isPkgEnabled(String key)
    {
        // Keys never set read as disabled.
        return getBoolean(key, false);
    }

    public void removeConsent(String key)
    {
        removeKey(key);
    }

    public void setEnabled(String key, boolean enabled)
    {
        put(key, enabled);
    }

    static
    {
        instance = new WeakReference<>(new AppConsentPrefs());
    }
}
