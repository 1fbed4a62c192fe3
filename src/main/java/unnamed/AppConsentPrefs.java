package unnamed;

import java.lang.ref.WeakReference;

public class AppConsentPrefs extends PushPreferences {
    private static WeakReference instance;

    private AppConsentPrefs()
    {
        super("push_app_consent");
    }

    /**
     * The instance is held weakly and rebuilt once collected, so callers may get a different
     * object between calls.
     */
    public static synchronized AppConsentPrefs getInstance()
    {
        AppConsentPrefs current = (AppConsentPrefs)instance.get();
        if(current == null)
        {
            current = new AppConsentPrefs();
            instance = new WeakReference(current);
        }
        return current;
    }

    public boolean isPkgEnabled(String s)
    {
        // Unknown keys read as disabled.
        return getBoolean(s, false);
    }

    public void removeKey2(String s)
    {
        removeKey(s);
    }

    public void setEnabled(String s, boolean flag)
    {
        put(s, flag);
    }

    static
    {
        instance = new WeakReference(new AppConsentPrefs());
    }
}
