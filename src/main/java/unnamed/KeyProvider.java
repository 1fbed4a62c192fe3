package unnamed;

/**
 * The key of the encryption used before the local key files (SecretKeyManager): data stored by
 * that version, and tokens that apps send with isTokenEncrypt, are CbcCipher text under it.
 * Apps and old data use this same key.
 */
public abstract class KeyProvider {
    private static final String LEGACY_KEY = "09e71bd026afa40b8d43c1343c077fa2";

    public static String getKey() {
        return LEGACY_KEY;
    }
}
