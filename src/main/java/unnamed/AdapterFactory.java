/*
 * Chooses one HwAdapter once, when the class loads, from a device check, and hands out that same
 * instance on every call.
 */
package unnamed;

public abstract class AdapterFactory {

    private static final HwAdapter adapter = BuildChecker.isHonorDevice() ? new ReflectiveHwAdapter()
            : new DirectHwAdapter();

    public static HwAdapter getAdapter() {
        return adapter;
    }
}
