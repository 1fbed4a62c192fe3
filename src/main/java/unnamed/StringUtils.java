package unnamed;

import java.nio.charset.StandardCharsets;

/**
 * String helpers; byte conversions are UTF-8.
 */
public abstract class StringUtils {
    public static String nullToEmpty(String value) {
        return value == null ? "" : value;
    }

    /**
     * Gives "" for a null string or an index outside it.
     */
    public static String safeSubstring(String value, int beginIndex) {
        if (value == null) {
            return "";
        }
        return safeSubstring(value, beginIndex, value.length());
    }

    /**
     * Gives "" for a null string or indexes that substring would reject.
     */
    public static String safeSubstring(String value, int beginIndex, int endIndex) {
        if (value == null || beginIndex < 0 || endIndex > value.length() || beginIndex > endIndex) {
            return "";
        }
        return value.substring(beginIndex, endIndex);
    }

    /**
     * Decodes data[offset, offset+length); a null array or an out-of-range slice gives "".
     */
    public static String fromBytes(byte[] data, int offset, int length) {
        if (data == null || offset < 0 || length < 0 || offset + length > data.length) {
            return "";
        }
        return new String(data, offset, length, StandardCharsets.UTF_8);
    }

    /**
     * Null gives an empty array.
     */
    public static byte[] toBytes(String value) {
        if (value == null) {
            return new byte[0];
        }
        return value.getBytes(StandardCharsets.UTF_8);
    }
}
