/*
 * Stores aaid strings in the "PushAaid" preference file, keyed by TokenUtils.joinPath of a package
 * name and token. The one shared instance is held only weakly, so getInstance rebuilds it after
 * garbage collection.
 */
package unnamed;

import android.text.TextUtils;

import java.lang.ref.WeakReference;

public class AaidStore extends PushPreferences {
    private static WeakReference<AaidStore> instanceRef = new WeakReference<>(new AaidStore());

    private AaidStore() {
        super("PushAaid");
    }

    public static synchronized AaidStore getInstance() {
        AaidStore current = instanceRef.get();
        if (current == null) {
            current = new AaidStore();
            instanceRef = new WeakReference<>(current);
        }
        return current;
    }

    public String getAaid(String key) {
        return getStringOrEmpty(key);
    }

    public void putAaid(String packageName, String token, String aaid) {
        // An empty package name or aaid writes nothing, but the token is not checked before it
        // goes into the key.
        if (TextUtils.isEmpty(packageName) || TextUtils.isEmpty(aaid)) {
            return;
        }
        String key = TokenUtils.joinPath(packageName, token);
        put(key, aaid);
    }

    /**
     * Builds the same key as putAaid, so a lookup matches only when both package and token are the
     * same as at write time.
     */
    public String getAaidFor(String packageName, String token) {
        String key = TokenUtils.joinPath(packageName, token);
        return getStringOrEmpty(key);
    }
}
