package unnamed;

import java.lang.ref.WeakReference;

/**
 * Program state kept in the "app_context" preferences. Every setter commits at once. A value not
 * yet written is read with the default given on its getter.
 */
public class AppContext extends PushPreferences {
    private static WeakReference<AppContext> instanceRef = new WeakReference<>(new AppContext());

    private AppContext() {
        super("app_context");
    }

    public static synchronized AppContext getInstance() {
        AppContext current = instanceRef.get();
        if (current == null) {
            current = new AppContext();
            instanceRef = new WeakReference<>(current);
        }
        return current;
    }

    /**
     * The one choice between the SQLite database and the preference stores, for tokens, profiles,
     * switches, receipts, tasks and messages. Defaults to true: the database is used.
     */
    public boolean isDatabaseSupported() {
        return getBoolean("database_supported", true);
    }

    /**
     * Empty until set.
     */
    public String getHostPackage() {
        return getString("host_package", "");
    }

    public void setHostPackage(String hostPackage) {
        put("host_package", hostPackage);
    }

    /**
     * 0 until set.
     */
    public int getVersion() {
        return getInt("version", 0);
    }

    public void setVersion(int version) {
        put("version", version);
    }

    public void setState(int state) {
        put("state", state);
    }

    /**
     * Removes the value setState stored.
     */
    public void clearRegisterState() {
        removeKey("state");
    }

    /**
     * Every setter commits at once, so nothing is left to write here.
     */
    public void flush() {
    }

    public void setPushSwitch(int pushSwitch) {
        put("push_switch", pushSwitch);
    }

    /**
     * The network type of the last connection; -1 until set.
     */
    public int getNetworkType() {
        return getInt("network_type", -1);
    }

    public void setNetType(int netType) {
        put("network_type", netType);
    }

    /**
     * Connect time in ms; 0 until set.
     */
    public long getConnectTime() {
        return getLong("connect_time", 0L);
    }

    public void setConnectTime(long time) {
        put("connect_time", time);
    }

    /**
     * Takes NetRecord.serialize() output.
     */
    public void setNetRecord(String record) {
        put("net_record", record);
    }

    public String getNetRecord() {
        return getStringOrEmpty("net_record");
    }

    /**
     * Once set, the flag stays set: nothing clears it except clearAll.
     */
    public void forceQueryTrs() {
        put("force_query_trs", true);
    }

    public boolean hasForcedTrsQuery() {
        return getBoolean("force_query_trs", false);
    }

    /**
     * False until set.
     */
    public boolean isTrsQuerySuppressed() {
        return getBoolean("trs_query_suppressed", false);
    }

    /**
     * Time in ms; 0 until set.
     */
    public long getFirstQueryTrsSuccessTime() {
        return getLong("first_query_trs_success_time", 0L);
    }

    /**
     * Time in ms; 0 until set.
     */
    public long getLastQueryTrsSuccessTime() {
        return getLong("last_query_trs_success_time", 0L);
    }

    /**
     * Stamps a successful TRS query: the last time always, the first time only once.
     */
    public void setQueryTrsSuccessTime(long time) {
        if (getFirstQueryTrsSuccessTime() == 0L) {
            put("first_query_trs_success_time", time);
        }
        put("last_query_trs_success_time", time);
    }

    /**
     * The belong id the tokens were issued under before the last region switch; empty until set.
     */
    public String getLastBelongId() {
        return getString("last_belong_id", "");
    }

    public void setLastBelongId(String belongId) {
        put("last_belong_id", belongId);
    }

    public void setRegionSwitchTime(long time) {
        put("switch_region_success_time", time);
    }

    /**
     * The time setRegionSwitchTime stored, in ms; 0 until set.
     */
    public long getSwitchRegionSuccessTime() {
        return getLong("switch_region_success_time", 0L);
    }

    /**
     * Defaults to true, so the first server entry is the one reported.
     */
    public boolean isUsePublicServer() {
        return getBoolean("use_public_server", true);
    }

    /**
     * False until set.
     */
    public boolean isMaster() {
        return getBoolean("is_master", false);
    }

    /**
     * False until set.
     */
    public boolean isTestMode() {
        return getBoolean("test_mode", false);
    }

    public int getDnsFailCount() {
        return getInt("dns_fail_count", 0);
    }

    public void setDnsFailCount(int count) {
        put("dns_fail_count", count);
    }

    /**
     * Time in ms of the last failure; 0 until set.
     */
    public long getDnsFailTime() {
        return getLong("dns_fail_time", 0L);
    }

    public void setDnsFailTime(long time) {
        put("dns_fail_time", time);
    }

    public void resetDnsFail() {
        put("dns_fail_count", 0);
        put("dns_fail_time", 0L);
    }

    public int getPendingCount() {
        return getInt("pending_count", 0);
    }

    public void setPendingCount(int count) {
        put("pending_count", count);
    }

    public int getSavedCount() {
        return getInt("saved_count", 0);
    }

    public void setSavedCount(int count) {
        put("saved_count", count);
    }

    public void setReceiptPending(boolean pending) {
        put("receipt_pending", pending);
    }
}
