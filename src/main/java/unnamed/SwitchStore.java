/*
 * Persists one notification switch record per package and user in the "notification_switch"
 * preference file, keyed by PushUtils.appendUserId. Each value has the form status/changed, where
 * status is a binary string of channel bits. getSwitch parses a value back into a
 * NotificationSwitch, and getSwitches lists records by parsing each stored key. The instance is
 * held weakly and recreated on demand.
 */
package unnamed;

import android.text.TextUtils;

import com.huawei.android.pushagent.database.dao.NotificationSwitch;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class SwitchStore extends PushPreferences {
    private static WeakReference<SwitchStore> instanceRef = new WeakReference<>(new SwitchStore());

    private SwitchStore() {
        super("notification_switch");
    }

    /**
     * A key without "/" gives null, and a user part that does not parse falls back to user 0 (the
     * default passed). The record is then read again from storage rather than built from the key.
     */
    private NotificationSwitch parseSwitchKey(String key) {
        if (TextUtils.isEmpty(key)) {
            return null;
        }
        String[] parts = key.split("/");
        if (parts.length < 2) {
            return null;
        }
        String packageName = parts[0];
        int userId = IntUtils.parseInt(parts[1], 0);
        return getSwitch(packageName, userId);
    }

    private void saveSwitch(NotificationSwitch item) {
        String compositeKey = PushUtils.appendUserId(item.getPackageName(), item.getUserId());
        if (TextUtils.isEmpty(compositeKey)) {
            return;
        }
        // Writes the status string as is and changed as its raw value, for example "1011/1".
        String value = item.getStatus() + "/" + item.getChanged();
        put(compositeKey, value);
    }

    public static synchronized SwitchStore getInstance() {
        SwitchStore current = instanceRef.get();
        if (current == null) {
            current = new SwitchStore();
            instanceRef = new WeakReference<>(current);
        }
        return current;
    }

    public List<NotificationSwitch> getSwitches(boolean onlyChanged) {
        Set<String> keySet = getAll().keySet();
        List<NotificationSwitch> result = new ArrayList<>();
        for (String key : keySet) {
            NotificationSwitch item = parseSwitchKey(key);
            if (item == null) {
                continue;
            }
            if (onlyChanged) {
                if (item.isChanged()) {
                    result.add(item);
                }
                continue;
            }
            result.add(item);
        }
        return result;
    }

    public void saveChannelStatus(String packageName, int userId, byte status) {
        String compositeKey = PushUtils.appendUserId(packageName, userId);
        if (TextUtils.isEmpty(compositeKey)) {
            return;
        }
        // Always stores changed 0; for example, status 11 becomes "1011/0" and status 0 becomes
        // "0/0".
        String value = Integer.toBinaryString(status) + "/0";
        put(compositeKey, value);
    }

    public void removeSwitch(String packageName, int userId) {
        String compositeKey = PushUtils.appendUserId(packageName, userId);
        if (TextUtils.isEmpty(compositeKey)) {
            return;
        }
        removeKey(compositeKey);
    }

    public void saveSwitches(List<NotificationSwitch> list) {
        if (list.isEmpty()) {
            return;
        }
        for (NotificationSwitch item : list) {
            saveSwitch(item);
        }
    }

    public NotificationSwitch getSwitch(String packageName, int userId) {
        String compositeKey = PushUtils.appendUserId(packageName, userId);
        if (TextUtils.isEmpty(compositeKey)) {
            return null;
        }
        String value = getString(compositeKey, "");
        if (TextUtils.isEmpty(value)) {
            return null;
        }
        // A value without "/" gives status "1111" (15, all channels open) and changed 0 instead of
        // failing, and a changed part that does not parse also gives 0.
        String[] values = value.split("/");
        String status = Integer.toBinaryString(15);
        int changed = 0;
        if (values.length > 1) {
            status = values[0];
            changed = IntUtils.parseInt(values[1], 0);
        }
        return new NotificationSwitch(packageName, userId, status, changed);
    }
}
