package unnamed;

import android.text.TextUtils;

import java.security.GeneralSecurityException;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/**
 * Derives the root key that encrypts the work key: PBKDF2 with the components M, P and D joined
 * (in that order) as the password and the bytes of component T as the salt, 10000 iterations.
 * The hash flag picks HMAC-SHA256; without it HMAC-SHA1 is used, the only PBKDF2 that Android
 * offers below API 26.
 */
public abstract class RootKeyDeriver {
    private static final int ITERATIONS = 10000;

    /**
     * T is the hex string RandomStringUtil makes; the result equals deriveFromBytes with
     * BitUtil.hexToBytes(t).
     */
    public static byte[] derive(String keyM, String keyP, String keyD, String keyT, int len, boolean sha256) {
        return deriveFromBytes(keyM, keyP, keyD, BitUtil.hexToBytes(keyT), len, sha256);
    }

    /**
     * Returns a key of len bytes, or an empty array when a component or the salt is empty or the
     * derivation fails. It never throws, since SecretKeyManager calls it outside any try.
     */
    public static byte[] deriveFromBytes(String keyM, String keyP, String keyD, byte[] salt, int len,
        boolean sha256) {
        if (TextUtils.isEmpty(keyM) || TextUtils.isEmpty(keyP) || TextUtils.isEmpty(keyD) || salt == null
            || salt.length == 0) {
            PushLogger.errorMessage("derive root key failed, key part is empty.");
            return new byte[0];
        }
        PBEKeySpec keySpec = new PBEKeySpec((keyM + keyP + keyD).toCharArray(), salt, ITERATIONS, len * 8);
        try {
            SecretKeyFactory factory = SecretKeyFactory.getInstance(sha256 ? "PBKDF2WithHmacSHA256"
                : "PBKDF2WithHmacSHA1");
            return factory.generateSecret(keySpec).getEncoded();
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            PushLogger.errorMessage("derive root key failed: " + e.getClass().getSimpleName());
            return new byte[0];
        } finally {
            keySpec.clearPassword();
        }
    }
}
