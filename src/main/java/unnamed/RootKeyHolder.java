package unnamed;

/**
 * The root key of the older RootKeyUtil scheme, kept only so that a work key encrypted that way
 * can still be read and re-encrypted: a 16-byte (AES-128) key derived from the same components
 * with PBKDF2-HMAC-SHA1 (RootKeyDeriver with len 16 and SHA-1).
 */
public final class RootKeyHolder {
    private final byte[] rootKey;

    private RootKeyHolder(byte[] rootKey) {
        this.rootKey = rootKey;
    }

    /**
     * Empty or missing components give a holder with an empty key, which decrypts nothing.
     */
    public static RootKeyHolder create(String keyM, String keyP, String keyD, String keyT) {
        return new RootKeyHolder(RootKeyDeriver.derive(keyM, keyP, keyD, keyT, 16, false));
    }

    public byte[] getRootKey() {
        return rootKey;
    }
}
