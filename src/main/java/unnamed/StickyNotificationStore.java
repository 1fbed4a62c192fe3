package unnamed;

/**
 * The one sticky campaign notification nc is showing, as StickyMaterialManager learns it from the
 * posted notification's extras, kept in the "sticky_notification" preferences. Setters change the
 * values in memory; save() writes them, clear() forgets them. Strings read "" when unset, so an
 * empty store gives an empty sticky key.
 */
public class StickyNotificationStore extends PushPreferences {
    /**
     * The tag NotificationRevoker's markRevoked sets, so that the removal it causes does not count as the
     * user's; a new post of the sticky removes it.
     */
    private static final String TAG_REVOKE = "is_revoke_event";

    private static final StickyNotificationStore INSTANCE = new StickyNotificationStore();

    private String pkgName;
    private String campaignId;
    private String timeUnitId;
    private int notifyId;
    private int availablePullCount;
    private int stickyMsgCtrl;
    private long startTime;
    private long endTime;
    private int ept;
    private long lastUpdateTime;

    private StickyNotificationStore() {
        super("sticky_notification");
        pkgName = getString("pkgName", "");
        campaignId = getString("campaignId", "");
        timeUnitId = getString("timeUnitId", "");
        notifyId = getInt("notifyId", 0);
        availablePullCount = getInt("availablePullCount", 0);
        stickyMsgCtrl = getInt("stickyMsgCtrl", 0);
        startTime = getLong("startTime", 0L);
        endTime = getLong("endTime", 0L);
        ept = getInt("ept", 0);
        lastUpdateTime = getLong("lastUpdateTime", 0L);
    }

    public static StickyNotificationStore getInstance() {
        return INSTANCE;
    }

    public String getPkgName() {
        return pkgName;
    }

    public void setPkgName(String pkgName) {
        this.pkgName = StringUtils.nullToEmpty(pkgName);
    }

    public String getCampaignId() {
        return campaignId;
    }

    public void setCampaignId(String campaignId) {
        this.campaignId = StringUtils.nullToEmpty(campaignId);
    }

    public String getTimeUnitId() {
        return timeUnitId;
    }

    public void setTimeUnitId(String timeUnitId) {
        this.timeUnitId = StringUtils.nullToEmpty(timeUnitId);
    }

    public int getNotifyId() {
        return notifyId;
    }

    public void setNotifyId(int notifyId) {
        this.notifyId = notifyId;
    }

    public int getAvailablePullCount() {
        return availablePullCount;
    }

    public void setAvailablePullCount(int availablePullCount) {
        this.availablePullCount = availablePullCount;
    }

    public void setStickyMsgCtrl(int stickyMsgCtrl) {
        this.stickyMsgCtrl = stickyMsgCtrl;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public void setEpt(int ept) {
        this.ept = ept;
    }

    /**
     * A sticky is tracked once its campaign id is known.
     */
    public boolean isStickyEnabled() {
        return !campaignId.isEmpty();
    }

    /**
     * The material pull policy is the sticky control value nc puts on the notification; bits 1 to
     * 3 ask for pulls.
     */
    public int getPolicy() {
        return stickyMsgCtrl;
    }

    /**
     * The pull interval the campaign info hands to nc (pullCampaignInterval).
     */
    public long getPullIntervalMinutes() {
        return PushConfig.getInstance().getPullCampaignInterval();
    }

    /**
     * When the sticky was last saved, i.e. last posted by nc with fresh material.
     */
    public long getLastUpdateTime() {
        return lastUpdateTime;
    }

    /**
     * Marks the coming removal of the sticky as caused by a revoke.
     */
    public void markRevoked() {
        put(TAG_REVOKE, true);
    }

    public boolean isRevoked() {
        return getBoolean(TAG_REVOKE, false);
    }

    public void removeTag(String tag) {
        removeKey(tag);
    }

    public synchronized void save() {
        lastUpdateTime = System.currentTimeMillis();
        put("pkgName", pkgName);
        put("campaignId", campaignId);
        put("timeUnitId", timeUnitId);
        put("notifyId", notifyId);
        put("availablePullCount", availablePullCount);
        put("stickyMsgCtrl", stickyMsgCtrl);
        put("startTime", startTime);
        put("endTime", endTime);
        put("ept", ept);
        put("lastUpdateTime", lastUpdateTime);
    }

    public synchronized void clear() {
        pkgName = "";
        campaignId = "";
        timeUnitId = "";
        notifyId = 0;
        availablePullCount = 0;
        stickyMsgCtrl = 0;
        startTime = 0L;
        endTime = 0L;
        ept = 0;
        lastUpdateTime = 0L;
        clearAll();
    }
}
