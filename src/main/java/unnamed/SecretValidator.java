package unnamed;

import android.text.TextUtils;

/**
 * Checks a key set read from an old secret file before SecretKeyManager saves it.
 */
public abstract class SecretValidator {
    /**
     * True when the four components and the encrypted work key are all present. Whether the work
     * key decrypts is left to SecretKeyManager, which knows the older schemes; a set that fails
     * there fails the cipher self test and resets push.
     */
    public static boolean isValid(String keyM, String keyP, String keyD, String keyT, String keyS) {
        return !TextUtils.isEmpty(keyM) && !TextUtils.isEmpty(keyP) && !TextUtils.isEmpty(keyD)
            && !TextUtils.isEmpty(keyT) && !TextUtils.isEmpty(keyS);
    }
}
