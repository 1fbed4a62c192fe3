package unnamed;

import java.lang.ref.WeakReference;

/**
 * The campaign state that nc reports back (NcResponseReceiver, notify_info_type 1): the reminder
 * flags (campDbStatus; bit 0 asks for a notice on screen-on, bit 1 on status-bar dropdown) and the
 * reminder time (earlyExpTs, epoch ms; 0 or less means none). CampaignMsgManager reads both.
 */
public class CampaignReminderConfig extends PushPreferences {
    private static WeakReference<CampaignReminderConfig> instanceRef =
            new WeakReference<>(new CampaignReminderConfig());

    private CampaignReminderConfig() {
        super("campaign_reminder");
    }

    public static synchronized CampaignReminderConfig getInstance() {
        CampaignReminderConfig current = instanceRef.get();
        if (current == null) {
            current = new CampaignReminderConfig();
            instanceRef = new WeakReference<>(current);
        }
        return current;
    }

    public void updateStatus(int campDbStatus, long earlyExpTs) {
        put("reminderFlags", campDbStatus);
        put("reminderTime", earlyExpTs);
    }

    public int getReminderFlags() {
        return getInt("reminderFlags", 0);
    }

    public long getReminderTime() {
        return getLong("reminderTime", 0L);
    }

    public void reset() {
        clearAll();
    }
}
