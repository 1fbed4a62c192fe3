package unnamed;

import android.text.TextUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Configuration of the push service, kept in "pushConfig". The values come from the configuration
 * server's reply; until it has been stored, every getter returns its default. Server addresses
 * default to empty (ports to 0), so nothing is contacted before the reply names a server.
 */
public class PushConfig extends PushPreferences {
    private static WeakReference<PushConfig> instanceRef = new WeakReference<>(new PushConfig());

    private PushConfig() {
        super("pushConfig");
    }

    public static synchronized PushConfig getInstance() {
        PushConfig current = instanceRef.get();
        if (current == null) {
            current = new PushConfig();
            instanceRef = new WeakReference<>(current);
        }
        return current;
    }

    /**
     * Bit n of the stored mask, counted from 0; for example bit 1 of 0b10 is set.
     */
    private static boolean isBitSet(int mask, int bit) {
        return ((mask >> bit) & 1) == 1;
    }

    /**
     * Lists are stored as one '#'-separated string, e.g. "a#b". An empty value gives an empty list.
     */
    private List<String> getList(String key) {
        String value = getString(key, "");
        if (TextUtils.isEmpty(value)) {
            return new ArrayList<>();
        }
        return new ArrayList<>(Arrays.asList(value.split("#")));
    }

    private boolean isListed(String key, String packageName) {
        return !TextUtils.isEmpty(packageName) && getList(key).contains(packageName);
    }

    // Feature bits: 1 awareness tasks, 2 app block status report, 6 campaign close icon.
    public static boolean isFeatureEnabled(int bit) {
        return isBitSet(getInstance().getInt("featureFlags", 0), bit);
    }

    // Switch bits: 3 delayed memory reclaim before gc, 5 power status, 12 message control quota.
    public static boolean isSwitchOn(int bit) {
        return isBitSet(getInstance().getInt("switchFlags", 0), bit);
    }

    public String getBelongId() {
        return getString("belongId", "");
    }

    /**
     * The belong id the stored tokens were issued under; a mismatch with getBelongId means the
     * region changed.
     */
    public String getStoredBelongId() {
        return getString("storedBelongId", "");
    }

    public void setStoredBelongId(String belongId) {
        put("storedBelongId", belongId);
    }

    public String getCountryCode() {
        return getString("countryCode", "");
    }

    public String getRegionCode() {
        return getString("regionCode", "");
    }

    /**
     * '#'-separated package names; an installed one shields campaign messages.
     */
    public String getShieldCampaignPackages() {
        return getString("shieldCampaignPackages", "");
    }

    public String getMediaVerifyPublicKey() {
        return getString("mediaVerifyPublicKey", "");
    }

    /**
     * Base64 of the server's X.509 P-256 public key. Empty makes the key exchange fail.
     */
    public String getServerPublicKey() {
        return getString("serverPublicKey", "");
    }

    public String getTrsUrl() {
        return getString("trsUrl", "");
    }

    public String getThirdUrl() {
        return getString("thirdUrl", "");
    }

    public String getSecretA() {
        return getString("secretA", "");
    }

    public void setSecretA(String secretA) {
        put("secretA", secretA);
    }

    public String getSecretB() {
        return getString("secretB", "");
    }

    public void setSecretB(String secretB) {
        put("secretB", secretB);
    }

    /**
     * A JSON array of {ipv4, ipv4Port, ipv6, ipv6Port} objects: the server, then the standby.
     */
    public String getServerIps() {
        return getString("serverIps", "");
    }

    // IPv4 fallback when serverIps is empty.
    public String getServerIp() {
        return getString("serverIp", "");
    }

    public int getServerPort() {
        return getInt("serverPort", 0);
    }

    // The IPv6 fallback address.
    public String getIpv6Address() {
        return getString("ipv6Address", "");
    }

    // The IPv6 fallback port.
    public int getIpv6Port() {
        return getInt("ipv6Port", 0);
    }

    public int getThirdFlag(String haStorageId) {
        return getInt("thirdFlag/" + haStorageId, 0);
    }

    // Seconds.
    public int getConnectTimeout() {
        return getInt("connectTimeout", 30);
    }

    // Seconds.
    public int getReadTimeout() {
        return getInt("readTimeout", 20);
    }

    /**
     * 5 is the ECC protocol, the only one that connects; 3 is the old one.
     */
    public int getSslMode() {
        return getInt("sslMode", 5);
    }

    public int getKeyVersion() {
        return getInt("keyVersion", 1);
    }

    public int getLogFileMaxNum() {
        return getInt("logFileMaxNum", 5);
    }

    public int getMaxByteCount() {
        return getInt("maxByteCount", 2048);
    }

    public int getQueryLimit() {
        return getInt("queryLimit", 50);
    }

    public int getMaxCachedMsgCount() {
        return getInt("maxCachedMsgCount", 50);
    }

    public int getMaxPushEventCount() {
        return getInt("maxPushEventCount", 100);
    }

    public int getMaxReportFailures() {
        return getInt("maxReportFailures", 3);
    }

    public int getGrsQueryLimit() {
        return getInt("grsQueryLimit", 10);
    }

    public int getWiseTaskLimit() {
        return getInt("wiseTaskLimit", 100);
    }

    public int getCtrlTime() {
        return getInt("ctrlTime", 0);
    }

    public int getUpStreamFlowLimit() {
        return getInt("upStreamFlowLimit", 100);
    }

    public int getEventKeepDays() {
        return getInt("eventKeepDays", 7);
    }

    public int getHmCustomFeature() {
        return getInt("hmCustomFeature", 0);
    }

    public int getLimitSize() {
        return getInt("limitSize", 100);
    }

    public int getReportInterval() {
        return getInt("reportInterval", 60);
    }

    public int getEsConnectTimeout() {
        return getInt("esConnectTimeout", 30);
    }

    public int getEsReadTimeout() {
        return getInt("esReadTimeout", 20);
    }

    public int getCacheEventMaxDay() {
        return getInt("cacheEventMaxDay", 7);
    }

    public int getCachedCampaignMaxDay() {
        return getInt("cachedCampaignMaxDay", 30);
    }

    public int getReceiptInterval() {
        return getInt("receiptInterval", 60);
    }

    public int getPullCampaignInterval() {
        return getInt("pullCampaignInterval", 24);
    }

    // Milliseconds; below 600000 the caller keeps its own default.
    public long getAwarenessDelay() {
        return getLong("awarenessDelay", 3600000L);
    }

    // Milliseconds.
    public long getCheckServiceDelay() {
        return getLong("checkServiceDelay", 10000L);
    }

    // Milliseconds a cached message stays valid.
    public long getExceedTime() {
        return getLong("exceedTime", 86400000L);
    }

    // Milliseconds.
    public long getGcInterval() {
        return getLong("gcInterval", 600000L);
    }

    // Seconds; NetRecord compares it with second timestamps.
    public long getRecordInterval() {
        return getLong("recordInterval", 60L);
    }

    // Milliseconds of temporary doze whitelist when a service is started.
    public long getTempWhitelistDuration() {
        return getLong("tempWhitelistDuration", 10000L);
    }

    // Milliseconds of temporary doze whitelist before a broadcast.
    public long getDozeWhitelistDuration() {
        return getLong("dozeWhitelistDuration", 10000L);
    }

    public long getCampaignValidHours() {
        return getLong("campaignValidHours", 24L);
    }

    public long getDefaultGroupCacheLimit() {
        return getLong("defaultGroupCacheLimit", 50L);
    }

    public long getCustomGroupCacheLimit() {
        return getLong("customGroupCacheLimit", 20L);
    }

    public long getMaxEventCount() {
        return getLong("maxEventCount", 1000L);
    }

    public long getDnsCacheHours() {
        return getLong("dnsCacheHours", 24L);
    }

    public long getDnsRetryHours() {
        return getLong("dnsRetryHours", 1L);
    }

    public long getReceiptExpireMinutes() {
        return getLong("receiptExpireMinutes", 1440L);
    }

    // Seconds.
    public long getReportRetryInterval() {
        return getLong("reportRetryInterval", 300L);
    }

    // Seconds.
    public long getUpStreamFlowPeriod() {
        return getLong("upStreamFlowPeriod", 60L);
    }

    public List<String> getFormBundleWhitelist() {
        return getList("formBundleWhitelist");
    }

    public List<String> getFormIds() {
        return getList("formIds");
    }

    public boolean getWriteFileLog() {
        return getBoolean("writeFileLog", false);
    }

    public boolean isGcEnabled() {
        return getBoolean("gcEnabled", true);
    }

    // Reports of shutdown, airplane mode and Wi-Fi off to the server.
    public boolean isShutdownReportEnabled() {
        return getBoolean("shutdownReportEnabled", false);
    }

    public boolean isPushEnabled() {
        return getBoolean("pushEnabled", true);
    }

    // Whether the server allows IPv6.
    public boolean isTrsIpv6Enabled() {
        return getBoolean("trsIpv6Enabled", false);
    }

    public boolean isReconnectEnabled() {
        return getBoolean("reconnectEnabled", true);
    }

    public boolean isScreenCheckDisabled() {
        return getBoolean("screenCheckDisabled", false);
    }

    public boolean isSoLingerZeroEnabled() {
        return getBoolean("soLingerZeroEnabled", false);
    }

    public boolean isProxyAllowed() {
        return getBoolean("proxyAllowed", false);
    }

    public boolean isBastetAllowedInModem() {
        return getBoolean("bastetAllowedInModem", false);
    }

    public boolean isBastetAllowedInWifi() {
        return getBoolean("bastetAllowedInWifi", false);
    }

    public boolean isCheckServiceEnabled() {
        return getBoolean("checkServiceEnabled", false);
    }

    public boolean isStartServiceAnalysisEnabled() {
        return getBoolean("startServiceAnalysisEnabled", false);
    }

    public boolean isDisReasonEnabled() {
        return getBoolean("disReasonEnabled", false);
    }

    public boolean isFastMsgFlag() {
        return getBoolean("fastMsgFlag", false);
    }

    public boolean isTvPowerEnabled() {
        return getBoolean("tvPowerEnabled", false);
    }

    public boolean isLiveRightApp(String packageName) {
        return isListed("liveRightApps", packageName);
    }

    public boolean isMsgCtrlApp(String packageName) {
        return isListed("msgCtrlApps", packageName);
    }

    public boolean isTokenCheckSkipped(String packageName) {
        return isListed("tokenCheckSkipApps", packageName);
    }
}
