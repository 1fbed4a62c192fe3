package unnamed;

import android.text.TextUtils;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts the work key with a root key: AES/GCM/NoPadding (AesCipherSpec index 1) with a random
 * 12-byte IV and a 128-bit tag. The text form is the lowercase hex of IV followed by ciphertext and
 * tag. A wrong root key fails the tag check, so decrypt gives "" and SecretKeyManager.decryptWorkKey
 * can go on to the next scheme.
 */
public abstract class WorkKeyCipher {
    private static final int GCM_INDEX = 1;

    /**
     * Returns "" when the plain text or the key is empty or encryption fails.
     */
    public static String encrypt(String plain, byte[] key) {
        if (TextUtils.isEmpty(plain) || key == null || key.length == 0) {
            PushLogger.errorMessage("encrypt work key failed, input is empty.");
            return "";
        }
        try {
            byte[] iv = new byte[AesCipherSpec.getIvLength(GCM_INDEX)];
            RandomUtils.fillRandom(iv);
            Cipher cipher = Cipher.getInstance(AesCipherSpec.getTransformation(GCM_INDEX));
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
            return BitUtil.toHexString(iv) + BitUtil.toHexString(cipher.doFinal(StringUtils.toBytes(plain)));
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            PushLogger.errorMessage("encrypt work key failed: " + e.getClass().getSimpleName());
            return "";
        }
    }

    /**
     * Returns "" on any failure (empty input, bad format, wrong key); it never throws.
     */
    public static String decrypt(String cipherText, byte[] key) {
        int ivLength = AesCipherSpec.getIvLength(GCM_INDEX);
        byte[] data = BitUtil.hexToBytes(cipherText);
        if (data.length <= ivLength || key == null || key.length == 0) {
            return "";
        }
        try {
            Cipher cipher = Cipher.getInstance(AesCipherSpec.getTransformation(GCM_INDEX));
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, data, 0,
                ivLength));
            return new String(cipher.doFinal(data, ivLength, data.length - ivLength), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            PushLogger.errorMessage("decrypt work key failed: " + e.getClass().getSimpleName());
            return "";
        }
    }

    /**
     * Same format as decrypt, with the older RootKeyUtil root key.
     */
    public static String decryptWithRootKey(String cipherText, RootKeyHolder rootKey) {
        return decrypt(cipherText, rootKey == null ? null : rootKey.getRootKey());
    }
}
