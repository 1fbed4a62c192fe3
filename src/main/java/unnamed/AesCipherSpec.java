/*
 * Maps index 0 or 1 to a cipher transformation and its IV length in bytes: 0 gives CBC with PKCS5
 * padding and 16, and 1 gives GCM and 12.
 */
package unnamed;

public class AesCipherSpec {
    private static final String[] transformations;
    private static final short[] ivLengths;

    static {
        transformations = new String[]{
                "AES/CBC/PKCS5Padding",
                "AES/GCM/NoPadding",
        };
        ivLengths = new short[]{16, 12};
    }

    private static boolean isValidIndex(int index) {
        // The accepted range is hard-coded to the two table entries, so any other index makes the
        // getters return an empty string or -1.
        return index >= 0 && index <= 1;
    }

    public static String getTransformation(int index) {
        return isValidIndex(index) ? transformations[index] : "";
    }

    public static int getIvLength(int index) {
        return isValidIndex(index) ? ivLengths[index] : -1;
    }
}
