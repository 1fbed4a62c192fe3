package unnamed;

import java.security.SecureRandom;

/**
 * One shared SecureRandom for IVs, key generation and jittered delays.
 */
public abstract class RandomUtils {
    private static final SecureRandom SECURE_RANDOM = new SecureRandom();

    public static SecureRandom getSecureRandom() {
        return SECURE_RANDOM;
    }

    public static void fillRandom(byte[] bytes) {
        if (bytes == null) {
            return;
        }
        SECURE_RANDOM.nextBytes(bytes);
    }

    /**
     * A value in [0, bound); a bound of 0 or less gives 0.
     */
    public static int nextInt(int bound) {
        if (bound <= 0) {
            return 0;
        }
        return SECURE_RANDOM.nextInt(bound);
    }
}
