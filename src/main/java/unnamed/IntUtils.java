package unnamed;

/**
 * Number parsing that never throws: null or a malformed value gives the default.
 */
public abstract class IntUtils {
    public static int parseInt(String value, int defaultValue) {
        if (value == null) {
            return defaultValue;
        }
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public static long parseLong(String value, long defaultValue) {
        if (value == null) {
            return defaultValue;
        }
        try {
            return Long.parseLong(value);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /**
     * Callers pass radix 2 for the binary switch status strings, e.g. "1111" gives 15.
     */
    public static byte parseByte(String value, int radix, byte defaultValue) {
        if (value == null) {
            return defaultValue;
        }
        try {
            return Byte.parseByte(value, radix);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }
}
