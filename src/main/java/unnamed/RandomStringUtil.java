package unnamed;

/**
 * Random key strings for SecretKeyManager. The characters are lowercase hex drawn from the shared
 * SecureRandom, so BitUtil.hexToBytes turns a string back into its random bytes: a 32-character
 * string holds 16 random bytes.
 */
public abstract class RandomStringUtil {
    public static String generate(int len) {
        byte[] bytes = new byte[(len + 1) / 2];
        RandomUtils.fillRandom(bytes);
        return BitUtil.toHexString(bytes).substring(0, len);
    }
}
