package unnamed;

/**
 * Tells the host package names apart from other apps. A message addressed to any of them is
 * delivered to the host installed on this device (PackageHelper.getHostPackageName).
 */
public final class PkgFilter {
    private PkgFilter() {
    }

    /**
     * True for the names PackageHelper can choose as host: "com.huawei.hms", "com.huawei.hwid" and
     * "com.huawei.hwid.tv".
     */
    public static boolean isHmsPackage(String pkgName) {
        return "com.huawei.hms".equals(pkgName) || "com.huawei.hwid".equals(pkgName)
                || "com.huawei.hwid.tv".equals(pkgName);
    }
}
