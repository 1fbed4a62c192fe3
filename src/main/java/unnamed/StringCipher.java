/*
 * Encrypts and decrypts strings through CbcCipher under the work key from SecretKeyManager, and
 * returns an empty string on empty input or on any Throwable. selfTest encrypts and decrypts a
 * fixed word. If the result is empty or differs, or an exception escapes, it wipes the stored keys
 * so the next getWorkKey creates new ones.
 */
package unnamed;

import android.text.TextUtils;

/**
 * 加解密工具类
 *
 */

public class StringCipher {
    /**
     * 加密传入字符串
     *
     * @param word 待加密字符串
     * @return 加密完字符串，加密失败时，返回空字符串
     */
    public static String encryptText(String word) {
        if (TextUtils.isEmpty(word)) {
            PushLogger.forceWarnMessage("encrypt word is empty.");
            return "";
        }
        String encryptResult;
        try {
            // 调用AES CBC的加密算法，使用工作密钥进行加密
            encryptResult = CbcCipher.encrypt(word, SecretKeyManager.getWorkKey());
            // An empty result is only logged and returned, so callers see the same value as for a
            // thrown failure.
            if (TextUtils.isEmpty(encryptResult)) {
                PushLogger.forceWarnMessage("encrypt result is empty.");
            }
        } catch (Throwable throwable) {
            // Throwable is caught, so errors raised while loading or generating the work key also
            // end as an empty string.
            encryptResult = "";
            PushLogger.errorMessage("aes cbc encrypt throwable.");
        }
        return encryptResult;
    }

    /**
     * 解密传入字符串
     *
     * @param word 待解密字符串
     * @return 解密完字符串，解密失败时，返回空字符串
     */
    public static String decryptText(String word) {
        if (TextUtils.isEmpty(word)) {
            PushLogger.forceWarnMessage("decrypt word is empty.");
            return "";
        }
        String decryptResult;
        try {
            // 调用AES CBC的解密算法，使用工作密钥进行解密
            decryptResult = CbcCipher.decrypt(word, SecretKeyManager.getWorkKey());
            if (TextUtils.isEmpty(decryptResult)) {
                PushLogger.forceWarnMessage("decrypt result is empty.");
            }
        } catch (Throwable throwable) {
            decryptResult = "";
            PushLogger.errorMessage("aes cbc decrypt throwable.");
        }
        return decryptResult;
    }

    /**
     * 函数功能：测试加解密程序正确性，失败时清除旧密钥
     *
     * @return 加解密是否通过
     */
    public static boolean selfTest() {
        try {
            String originWord = "test";
            String encrypted = StringCipher.encryptText(originWord);
            // Decrypting the fresh ciphertext must give back the original word; an empty
            // ciphertext fails at once.
            if (TextUtils.isEmpty(encrypted) || !originWord.equals(StringCipher.decryptText(encrypted))) {
                PushLogger.error("The test string encrypt failed, now will clear old and init new key.");
                // Clearing empties all key files, so the next getWorkKey goes through loadKeys and
                // generateKeys again.
                SecretKeyManager.clearKeys();
                return false;
            }
        } catch (Exception e) {
            PushLogger.error("test crypt occur Exception: " + e.toString());
            SecretKeyManager.clearKeys();
            return false;
        }
        return true;
    }
}
