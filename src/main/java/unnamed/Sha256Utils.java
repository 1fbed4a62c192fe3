/*
 * Hashes a string's UTF-8 bytes with SHA-256 and returns the 32-byte digest as hex text made by
 * BitUtil.
 */
package unnamed;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public abstract class Sha256Utils {
    /**
     * Lowercase hex SHA-256 of the UTF-8 bytes. Null gives "".
     */
    public static String sha256(String text) {
        if (text == null) {
            return "";
        }
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            return BitUtil.toHexString(digest.digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            // A missing SHA-256 provider also gives "", so callers cannot tell it from a null
            // input.
            PushLogger.errorMessage("sha256 not supported");
            return "";
        }
    }
}
