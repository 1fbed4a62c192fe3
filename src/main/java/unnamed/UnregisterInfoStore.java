/*
 * Keeps token records in the "pclient_unRegist_info_v2" preferences, keyed by an encrypted token
 * with a slash-separated path as the value. saveEncodedToken encrypts the token with StringCipher
 * before storing it. findTokenKey scans the values for a package and subject match and returns the
 * stored key. removeToken decrypts each key and deletes the first one equal to the given token.
 * One weakly held instance is shared through getInstance.
 */
package unnamed;

import android.text.TextUtils;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.Set;

public class UnregisterInfoStore extends PushPreferences {

    private static WeakReference<UnregisterInfoStore> instance = new WeakReference<>(new UnregisterInfoStore());
    private UnregisterInfoStore() {
        super("pclient_unRegist_info_v2");
    }

    synchronized public static UnregisterInfoStore getInstance() {
        UnregisterInfoStore current = instance.get();
        if (current == null) {
            current = new UnregisterInfoStore();
            instance = new WeakReference<>(current);
        }
        return current;
    }

    public boolean saveToken(String encryptedToken, String value) {
        // An empty value is rejected and nothing is written; otherwise the result of put is
        // returned.
        if (TextUtils.isEmpty(value)) {
            return false;
        }
        return put(encryptedToken, value);
    }

    /*
     * Finds the stored key whose value matches the given package and subject.
     */
    public String findTokenKey( String pkgName, String subjectId) {
        // Without a package no match is tried, and the result is null.
        if (TextUtils.isEmpty(pkgName)) {
            return null;
        }
        String inputKey = TokenUtils.joinPath(pkgName, subjectId);
        Map<String, ?> map = getAll();
        Set<? extends Map.Entry<String, ?>> entries = map.entrySet();
        for (Map.Entry<String, ?> entry : entries) {
            String key = entry.getKey();
            String value = String.valueOf(entry.getValue());
            if (TextUtils.isEmpty(value)) {
                continue;
            }
            // The value "pkg/sub/x/y" splits into four parts, so pureKey becomes "pkg/sub" and
            // then "pkg/sub/y". A value with fewer than three parts is compared whole.
            String[] parts = value.split("/");
            String pureKey = value;
            if (parts.length >= 3) {
                pureKey = parts[0] + "/" + parts[1];
            }
            if (parts.length > 3 && !TextUtils.isEmpty(parts[3])) {
                // an optional fourth segment further distinguishes the token
                pureKey += "/" + parts[3];
            }
            // The first match in the map's iteration order wins, so a later entry with the same
            // path is never returned.
            if (inputKey.equals(pureKey)) {
                return key;
            }
        }
        return null;
    }

    /*
     * saves the token info with its key encrypted
     */
    public boolean saveEncodedToken(String token, String tokenKey) {
        String encodedToken = StringCipher.encryptText(token);
        return saveToken(encodedToken, tokenKey);
    }
    /*
     * remove token info
     */
    public void removeToken(String tokenInfo) {
        if (TextUtils.isEmpty(tokenInfo)) {
            return;
        }
        // Any exception from reading the entries or decrypting a key ends the scan, and it is only
        // logged.
        try {
            Map<String, ?> map;
            map = getAll();
            Set<? extends Map.Entry<String, ?>> entries = map.entrySet();
            for (Map.Entry<String, ?> entry : entries) {
                String key = entry.getKey();
                String deKey = StringCipher.decryptText(key);
                if (tokenInfo.equals(deKey)) {
                    removeKey(key);
                    // Only the first key that matches is removed.
                    break;
                }
            }
        } catch (Exception e) {
            PushLogger.forceError("remove token with exception: ", e);
        }
    }
}
