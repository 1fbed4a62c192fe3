package unnamed;

/**
 * The TSMS credential service as GRS names it: the section of the GRS reply with its ROOT and CDN
 * URLs, and the array of the local route config.
 */
public final class TsmsServiceInfo {
    private TsmsServiceInfo() {
    }

    public static String getServiceName() {
        return "com.huawei.tsms.credential";
    }
}
