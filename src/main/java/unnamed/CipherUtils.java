package unnamed;

import android.text.TextUtils;

/**
 * Decrypts CbcCipher text under a given key, for data of the legacy encryption (KeyProvider).
 */
public abstract class CipherUtils {
    /**
     * "" for empty input or any failure (wrong key, text not hex, bad padding).
     */
    public static String decrypt(String cipherText, String key) {
        if (TextUtils.isEmpty(cipherText)) {
            return "";
        }
        try {
            return CbcCipher.decrypt(cipherText, key);
        } catch (Exception e) {
            PushLogger.errorMessage("legacy decrypt failed.");
            return "";
        }
    }
}
