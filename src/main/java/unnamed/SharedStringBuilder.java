/*
 * Hands out one shared StringBuilder, emptied on every call, so earlier results get cleared.
 */
package unnamed;

public class SharedStringBuilder {
    private static final StringBuilder builder = new StringBuilder(512);

    public static StringBuilder getSharedBuilder() {
        builder.setLength(0);
        return builder;
    }
}
