package unnamed;

import java.util.regex.Pattern;

/**
 * Masks addresses before they are logged.
 */
public abstract class Anonymizer {
    private static final Pattern IPV4 = Pattern.compile("(\\d{1,3})\\.\\d{1,3}\\.\\d{1,3}\\.(\\d{1,3})");

    private static final Pattern IPV6 = Pattern.compile("([0-9a-fA-F]{1,4}):[0-9a-fA-F:]*:([0-9a-fA-F]{1,4})");

    /**
     * "10.1.2.3" gives "10.*.*.3"; in an IPv6 address only the first and last groups stay. Null
     * gives "".
     */
    public static String anonymize(String text) {
        if (text == null) {
            return "";
        }
        String masked = IPV4.matcher(text).replaceAll("$1.*.*.$2");
        return IPV6.matcher(masked).replaceAll("$1:*:$2");
    }
}
