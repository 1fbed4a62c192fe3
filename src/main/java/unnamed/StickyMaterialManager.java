/*
 * Mirrors sticky notifications as they are posted and removed into the StickyNotificationStore
 * singleton, and reports to nc with control broadcasts. Type 12 is sent for a removed or cleared
 * sticky, type 10 to ask for a material update, and type 13 once after unlock. A notification is
 * matched to the stored one by the joined package, campaignId and timeUnitId, built the same way
 * on posting and on removal. Posting, material triggers and the unlock task act only for user 0.
 * Where an event is built from the store, it is sent before the store is cleared.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;
import android.text.TextUtils;

import com.huawei.android.pushagent.PushService;

/**
 * Keeps the single tracked sticky notification in StickyNotificationStore in step with posted and
 * removed notifications, and tells nc about changes.
 */
public class StickyMaterialManager {
    /**
     * One-shot flag for scheduleStickyOnUnlock, held for the life of the process and read and
     * written under that method's class lock.
     */
    private static boolean stickyTaskScheduled = false;

    /**
     * 14 is binary 1110, so any of bits 1 to 3 counts. For example, policy 1 gives false and
     * policy 8 gives true.
     */
    private static boolean isPolicyEnabled(int policy) {
        return (14 & policy) != 0;
    }

    /**
     * Acts only when the store has both a package and a campaignId. Versions from 110114100 on
     * cancel by the stored notify id, and older ones by campaignId.hashCode(). checkUpgradeVersion
     * passes 110123300, which takes the notify id path.
     */
    public static void clearStickyByVersion(int appVersion) {
        StickyNotificationStore stickyStore = StickyNotificationStore.getInstance();
        String pkgName = stickyStore.getPkgName();
        String campaignId = stickyStore.getCampaignId();
        if (!TextUtils.isEmpty(pkgName) && !TextUtils.isEmpty(campaignId)) {
            int cancelId;
            if (appVersion >= 110114100) {
                cancelId = stickyStore.getNotifyId();
            } else {
                cancelId = campaignId.hashCode();
            }

            NotificationChannelUtils.cancelNotification(pkgName, cancelId);
            sendStickyRemoval(stickyStore);
            stickyStore.clear();
        }
    }

    /**
     * The fields are joined with no separators, and a null field becomes the text "null". So this
     * key is empty only when all three fields are empty strings.
     */
    private static String buildStickyKey(StickyNotificationStore stickyStore) {
        return stickyStore.getPkgName() + stickyStore.getCampaignId() + stickyStore.getTimeUnitId();
    }

    /**
     * Missing extras fall back to the Bundle defaults: null for strings and 0 for numbers. An
     * absent endTime of 0 later turns off the expiry check in shouldTriggerMaterial.
     */
    private static void fillStickyInfo(StatusBarNotification statusBarNotification, StickyNotificationStore stickyStore) {
        if (statusBarNotification.getNotification() == null) {
            return;
        }
        Bundle notificationExtra = statusBarNotification.getNotification().extras;
        stickyStore.setPkgName(statusBarNotification.getPackageName());
        stickyStore.setCampaignId(notificationExtra.getString("campaignId"));
        stickyStore.setTimeUnitId(notificationExtra.getString("timeUnitId"));
        stickyStore.setAvailablePullCount(notificationExtra.getInt("availablePullCount"));
        stickyStore.setStickyMsgCtrl(notificationExtra.getInt("stickyMsgCtrl"));
        stickyStore.setStartTime(notificationExtra.getLong("startTime"));
        stickyStore.setEndTime(notificationExtra.getLong("endTime"));
        stickyStore.setEpt(notificationExtra.getInt("ept"));
        stickyStore.setNotifyId(statusBarNotification.getId());
    }

    /**
     * Reads the event fields from the removed notification itself, not from the store.
     */
    private static void sendStickyEvent(StatusBarNotification statusBarNotification, boolean isNeedAbort) {
        Intent intent = new Intent();
        Bundle notificationExtra = statusBarNotification.getNotification().extras;
        intent.putExtra("pkgName", statusBarNotification.getPackageName());
        intent.putExtra("campaignId", notificationExtra.getString("campaignId"));
        intent.putExtra("timeUnitId", notificationExtra.getString("timeUnitId"));
        intent.putExtra("notifyId", statusBarNotification.getId());
        intent.putExtra("isNeedAbort", isNeedAbort);
        NcIntentSender.sendControlInfo(PushService.getAppContext(), intent, UserIdUtils.getCurrentUserId(), 12);
    }

    /**
     * Gates in order: sticky enabled, a non-zero policy with a bit in mask 14, and not expired,
     * where an endTime of 0 or less never expires. Then policyType 1 needs a remaining pull count,
     * 2 needs the interval passed and bit 3 set, and any other type needs either. Example: a
     * 30-minute interval, a last update 31 minutes ago and bit 3 set return true for type 2.
     */
    private static boolean shouldTriggerMaterial(StickyNotificationStore stickyStore, int policyType) {
        if (!stickyStore.isStickyEnabled()) {
            return false;
        } else {
            int policy = stickyStore.getPolicy();
            if (policy == 0) {
                return false;
            } else if (!isPolicyEnabled(policy)) {
                return false;
            } else {
                long endTime = stickyStore.getEndTime();
                long currentTimeMillis = System.currentTimeMillis();
                if (endTime > 0L && endTime < currentTimeMillis) {
                    return false;
                } else {
                    boolean exceedIntervalLimit;
                    if (policyType == 1) {
                        return stickyStore.getAvailablePullCount() != 0;
                    } else {
                        exceedIntervalLimit = currentTimeMillis - stickyStore.getLastUpdateTime()
                                > stickyStore.getPullIntervalMinutes() * 60L * 1000L;
                        if (policyType == 2) {
                            return exceedIntervalLimit && BitUtil.isBitSet(policy, 3);
                        } else {
                            return stickyStore.getAvailablePullCount() != 0
                                    || exceedIntervalLimit && BitUtil.isBitSet(policy, 3);
                        }
                    }
                }
            }
        }
    }

    /**
     * Sends nothing unless the current user is 0, push is available and shouldTriggerMaterial
     * agrees.
     */
    public static void triggerMaterialUpdate(Context context, int policyType) {
        int currentUserId = UserIdUtils.getCurrentUserId();
        if (currentUserId != 0) {
            return;
        }

        if (!ProcessUtils.isPushAvailable(context)) {
            return;
        }

        StickyNotificationStore stickyStore = StickyNotificationStore.getInstance();
        if (!shouldTriggerMaterial(stickyStore, policyType)) {
            return;
        }
        Intent intent = new Intent();
        intent.putExtra("campaignId", stickyStore.getCampaignId());
        intent.putExtra("timeUnitId", stickyStore.getTimeUnitId());
        intent.putExtra("type", policyType);
        NcIntentSender.sendControlInfo(context, intent, currentUserId, 10);
        PushLogger.forceDebug("trigger material update, policy type: " + policyType);
    }

    /**
     * Same extras as sendStickyEvent, but taken from the store, with isNeedAbort always true.
     */
    private static void sendStickyRemoval(StickyNotificationStore stickyStore) {
        Intent intent = new Intent();
        intent.putExtra("pkgName", stickyStore.getPkgName());
        intent.putExtra("campaignId", stickyStore.getCampaignId());
        intent.putExtra("timeUnitId", stickyStore.getTimeUnitId());
        intent.putExtra("notifyId", stickyStore.getNotifyId());
        intent.putExtra("isNeedAbort", true);
        NcIntentSender.sendControlInfo(PushService.getAppContext(), intent, UserIdUtils.getCurrentUserId(), 12);
    }

    /**
     * A notification with display status 2 only clears a matching store and returns without
     * saving. Otherwise, with sticky enabled and a matching key, only the pull count is refreshed.
     * A different key or a disabled store refills every field.
     */
    public static void onNotificationPosted(StatusBarNotification statusBarNotification) {
        if (statusBarNotification == null || UserIdUtils.getCurrentUserId() != 0) {
            return;
        }

        if (!isStickyNotification(statusBarNotification)) {
            return;
        }

        if (isStickyDisplay(statusBarNotification)) {
            clearMatchingSticky(statusBarNotification);
            return;
        }
        StickyNotificationStore stickyStore = StickyNotificationStore.getInstance();
        if (stickyStore.isStickyEnabled()) {
            stickyStore.removeTag("is_revoke_event");
            if (TextUtils.equals(buildStickyKey(stickyStore), buildNotificationKey(statusBarNotification))) {
                stickyStore.setAvailablePullCount(
                        statusBarNotification.getNotification().extras.getInt("availablePullCount"));
            } else {
                fillStickyInfo(statusBarNotification, stickyStore);
            }
        } else {
            fillStickyInfo(statusBarNotification, stickyStore);
        }
        stickyStore.save();
    }

    /**
     * Only a stored campaignId triggers the removal. A store with a package but no campaignId is
     * left as is.
     */
    public static void clearStickyTask() {
        StickyNotificationStore stickyStore = StickyNotificationStore.getInstance();
        if (!TextUtils.isEmpty(stickyStore.getCampaignId())) {
            sendStickyRemoval(stickyStore);
            stickyStore.clear();
        }
    }

    /**
     * On a key match it clears the store without sending any event.
     */
    private static void clearMatchingSticky(StatusBarNotification statusBarNotification) {
        StickyNotificationStore stickyStore = StickyNotificationStore.getInstance();
        String clearKey = buildStickyKey(stickyStore);
        String notificationKey = buildNotificationKey(statusBarNotification);
        if (TextUtils.equals(notificationKey, clearKey)) {
            stickyStore.clear();
        }
    }

    /**
     * Skipped when oldVersion is below 110109300. It clears when an upgrade crosses 110118300
     * upward, or when newVersion is not above oldVersion and is below 110118300. For example,
     * 110115000 to 110120000 clears, 110110000 to 110115000 does nothing, and 110119000 to
     * 110115000 clears.
     */
    public static void checkUpgradeVersion(String pkgName, int userId) {
        if (userId == 0 && "com.huawei.android.pushagent".equals(pkgName)) {
            long oldVersion = PackageHelper.getPushAgentVersionCode();
            if (oldVersion < 110109300) {
                return;
            }

            long newVersion = PackageHelper.getVersionCode("com.huawei.android.pushagent");
            if (newVersion > oldVersion) {
                if (oldVersion >= 110118300 || newVersion < 110118300) {
                    return;
                }
            } else if (newVersion >= 110118300) {
                return;
            }

            clearStickyByVersion(110123300);
        }
    }

    /**
     * With sticky support, every removed sticky is reported. Otherwise only ongoing ones are
     * handled.
     */
    public static void onNotificationRemoved(StatusBarNotification statusBarNotification) {
        if (DeviceFeature.isStickySupported()) {
            handleRemovedNotification(statusBarNotification);
        } else {
            handleOngoingNotification(statusBarNotification);
        }
    }

    /**
     * Every removed sticky is reported. isNeedAbort is true only for the stored sticky when it was
     * not revoked, and then the stored state is cleared.
     */
    private static void handleRemovedNotification(StatusBarNotification statusBarNotification) {
        if (!isStickyNotification(statusBarNotification)) {
            return;
        }
        StickyNotificationStore stickyStore = StickyNotificationStore.getInstance();
        String stickyKey = buildStickyKey(stickyStore);
        if (TextUtils.isEmpty(stickyKey)) {
            sendStickyEvent(statusBarNotification, false);
        } else if (stickyKey.equals(buildNotificationKey(statusBarNotification))) {
            // The revoked flag is set by NotificationRevoker's action 6 path before it dismisses
            // the notification.
            sendStickyEvent(statusBarNotification, !stickyStore.isRevoked());
            stickyStore.clear();
        } else {
            sendStickyEvent(statusBarNotification, false);
        }
    }

    /**
     * Stricter than handleRemovedNotification: a non-ongoing notification, an empty stored key or
     * a non-matching key sends nothing. On a match the store is cleared even when a revoke has
     * suppressed the event.
     */
    private static void handleOngoingNotification(StatusBarNotification statusBarNotification) {
        if (!statusBarNotification.isOngoing()) {
            return;
        }
        if (!isStickyNotification(statusBarNotification)) {
            return;
        }

        StickyNotificationStore stickyStore = StickyNotificationStore.getInstance();
        String stickyKey = buildStickyKey(stickyStore);
        if (TextUtils.isEmpty(stickyKey)) {
            return;
        }
        if (stickyKey.equals(buildNotificationKey(statusBarNotification))) {
            if (!stickyStore.isRevoked()) {
                sendStickyEvent(statusBarNotification, true);
            }
            stickyStore.clear();
        }
    }

    /**
     * The default of -1 makes a missing key count as not displayed.
     */
    private static boolean isStickyDisplay(StatusBarNotification statusBarNotification) {
        return statusBarNotification.getNotification().extras.getInt("sticky_display_status", -1) == 2;
    }

    private static String buildNotificationKey(StatusBarNotification statusBarNotification) {
        Bundle notificationExtra = statusBarNotification.getNotification().extras;
        return statusBarNotification.getPackageName()
                + notificationExtra.getString("campaignId") + notificationExtra.getString("timeUnitId");
    }

    /**
     * The extras must hold campaignId, timeUnitId and sticky_display_status. Then, on API 29 and
     * later, the op package must equal the package literal, while older releases only need the
     * hw_origin_sender_package_name extra.
     */
    private static boolean isStickyNotification(StatusBarNotification statusBarNotification) {
        Bundle notificationExtra = statusBarNotification.getNotification().extras;
        if (notificationExtra.containsKey("campaignId") && notificationExtra.containsKey("timeUnitId")) {
            if (!notificationExtra.containsKey("sticky_display_status")) {
                return false;
            } else if (Build.VERSION.SDK_INT >= 29) {
                return "com.huawei.android.pushagent".equals(statusBarNotification.getOpPkg());
            } else {
                return notificationExtra.containsKey("hw_origin_sender_package_name");
            }
        }
        return false;
    }

    /**
     * Synchronized, so concurrent calls send at most once. The flag is also set when the context
     * is null or push is unavailable, so the task is not retried in this process. It stays unset
     * only if sending throws.
     */
    public static synchronized void scheduleStickyOnUnlock(Context context) {
        if (stickyTaskScheduled) {
            return;
        }

        if (context == null || !ProcessUtils.isPushAvailable(context)) {
            stickyTaskScheduled = true;
            return;
        }

        PushLogger.forceInfoMessage("user reboot and unlock, set sticky task.");
        NcIntentSender.sendControlInfo(context, new Intent(), 0, 13);
        stickyTaskScheduled = true;
    }
}
