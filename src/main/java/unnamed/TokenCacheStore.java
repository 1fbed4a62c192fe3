package unnamed;

import java.lang.ref.WeakReference;

/**
 * Token applies not yet answered by the token server, under the token key "pkg/uu[/subjectId]".
 * Each value is TokenUtils.buildKey(aaid, transactionId, projectId, appId, fastAppFlag), with an
 * empty aaid written as "true" or "" depending on the writer. TokenSyncHelper sends them and drops
 * each entry once its token is stored.
 */
public class TokenCacheStore extends PushPreferences {
    private static WeakReference<TokenCacheStore> instanceRef = new WeakReference<>(new TokenCacheStore());

    private TokenCacheStore() {
        super("push_token_apply");
    }

    public static synchronized TokenCacheStore getInstance() {
        TokenCacheStore current = instanceRef.get();
        if (current == null) {
            current = new TokenCacheStore();
            instanceRef = new WeakReference<>(current);
        }
        return current;
    }

    public void saveToken(String pkgWithUserId, String subjectId, String value) {
        put(TokenUtils.joinPath(pkgWithUserId, subjectId), value);
    }

    public String getCachedToken(String pkgWithUserId, String subjectId) {
        return getStringOrEmpty(TokenUtils.joinPath(pkgWithUserId, subjectId));
    }
}
