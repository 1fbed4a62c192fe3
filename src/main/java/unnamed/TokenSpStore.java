package unnamed;

import android.text.TextUtils;

import java.lang.ref.WeakReference;
import java.util.Set;

/**
 * The live tokens while the database is not used, one entry per "pkg/uu[/subjectId]" key. Values
 * are StringCipher ciphertext; the getters give the plain token, or "" when there is none.
 */
public class TokenSpStore extends PushPreferences {
    private static WeakReference<TokenSpStore> instanceRef = new WeakReference<>(new TokenSpStore("push_token"));

    /**
     * BackupTokenSpStore keeps the same entries under another name.
     */
    TokenSpStore(String name) {
        super(name);
    }

    public static synchronized TokenSpStore getInstance() {
        TokenSpStore current = instanceRef.get();
        if (current == null) {
            current = new TokenSpStore("push_token");
            instanceRef = new WeakReference<>(current);
        }
        return current;
    }

    public String getToken(String key) {
        String value = getStringOrEmpty(key);
        return TextUtils.isEmpty(value) ? "" : StringCipher.decryptText(value);
    }

    public String getToken(String pkgWithUserId, String subjectId) {
        return getToken(TokenUtils.joinPath(pkgWithUserId, subjectId));
    }

    public void putToken(String pkgWithUserId, String subjectId, String token) {
        put(TokenUtils.joinPath(pkgWithUserId, subjectId), StringCipher.encryptText(token));
    }

    public void removeToken(String pkgWithUserId, String subjectId) {
        removeKey(TokenUtils.joinPath(pkgWithUserId, subjectId));
    }

    /**
     * getAll gives a copy, so callers may remove tokens while they walk the keys.
     */
    public Set<String> getAllKeys() {
        return getAll().keySet();
    }

    /**
     * "key:token#" for each key of the package, e.g. "com.a/00:t1#com.a/00/s:t2#"; "" for none.
     */
    public String getTokenString(String pkgName) {
        StringBuilder sb = new StringBuilder(256);
        for (String key : getAllKeys()) {
            if ((key + "/").startsWith(pkgName + "/")) {
                sb.append(key).append(":").append(getToken(key)).append("#");
            }
        }
        return sb.toString();
    }
}
