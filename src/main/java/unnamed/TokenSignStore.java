/*
 * Signs live in the "push_token_sign" preferences, and the methods taking a package and subject
 * build their key with TokenUtils.joinPath, the same key format that TokenSpStore and
 * TokenCacheStore use.
 */
package unnamed;

import java.lang.ref.WeakReference;

/**
 * The sign the token server gave with each token, under the token's "pkg/uu[/subjectId]" key,
 * while the database is not used.
 */
public class TokenSignStore extends PushPreferences {
    /**
     * Held only weakly: the synchronized getInstance makes a new store once this one has been
     * collected, so callers get whichever instance is live.
     */
    private static WeakReference<TokenSignStore> instanceRef = new WeakReference<>(new TokenSignStore());

    private TokenSignStore() {
        super("push_token_sign");
    }

    public static synchronized TokenSignStore getInstance() {
        TokenSignStore current = instanceRef.get();
        if (current == null) {
            current = new TokenSignStore();
            instanceRef = new WeakReference<>(current);
        }
        return current;
    }

    public String getTokenSign(String key) {
        return getStringOrEmpty(key);
    }

    public String getTokenSign(String pkgWithUserId, String subjectId) {
        return getTokenSign(TokenUtils.joinPath(pkgWithUserId, subjectId));
    }

    public void putTokenSign(String pkgWithUserId, String subjectId, String tokenSign) {
        put(TokenUtils.joinPath(pkgWithUserId, subjectId), tokenSign);
    }

    public void removeTokenSign(String pkgWithUserId, String subjectId) {
        removeKey(TokenUtils.joinPath(pkgWithUserId, subjectId));
    }
}
