/*
 * Stores per-package, per-user notification switch records, either as NotificationSwitch rows
 * through DbUtils or through SwitchStore. The backend is chosen once, when the class loads, from
 * AppContext's isDatabaseSupported, and each public method branches on that flag.
 */
package unnamed;

import com.huawei.android.pushagent.database.dao.NotificationSwitch;

import java.util.List;

public abstract class NotificationSwitchManager {
    /**
     * Read once at class load, so a later change in database support is not picked up.
     */
    private static boolean isSystemApp = AppContext.getInstance().isDatabaseSupported();

    /**
     * Updates the status of the record matching pkg and userId in place, or inserts a new record
     * when none matches.
     */
    public static void saveSwitchStatus(String pkg, int userId, byte state) {
        if (isSystemApp) {
            NotificationSwitch model = querySwitch(pkg, userId);
            if (model == null) {
                DbUtils.insert(new NotificationSwitch(pkg, userId, state));
            } else {
                model.setStatus(state);
                DbUtils.update(model);
            }
        } else {
            SwitchStore.getInstance().saveChannelStatus(pkg, userId, state);
        }
    }

    /**
     * Off the database this returns 0, whatever SwitchStore holds.
     */
    public static long countSwitches() {
        if (!isSystemApp) {
            return 0;
        }
        return DbUtils.countRecords("NotificationSwitch", null, null);
    }

    public static List<NotificationSwitch> getAllSwitches() {
        if (isSystemApp) {
            return DbUtils.queryAll(NotificationSwitch.class);
        }
        return SwitchStore.getInstance().getSwitches(false);
    }

    /**
     * Changed records are rows whose changed column is 1 in the database, or what SwitchStore
     * returns for getSwitches(true).
     */
    public static List<NotificationSwitch> getChangedSwitches() {
        if (!isSystemApp) {
            return SwitchStore.getInstance().getSwitches(true);
        }
        return DbUtils.queryByWhere(NotificationSwitch.class, " changed = ?", new String[]{String.valueOf(1)});
    }

    public static NotificationSwitch getSwitch(String pkg, int userId) {
        if (isSystemApp) {
            return querySwitch(pkg, userId);
        }
        return SwitchStore.getInstance().getSwitch(pkg, userId);
    }

    public static void deleteSwitch(String pkg, int userId) {
        if (isSystemApp) {
            String[] args = {pkg, String.valueOf(userId)};
            DbUtils.deleteWhere(NotificationSwitch.class.getSimpleName(), "packageName = ? and userId = ?", args);
            return;
        }

        SwitchStore.getInstance().removeSwitch(pkg, userId);
    }

    private static NotificationSwitch querySwitch(String pkg, int userId) {
        String[] args = {pkg, String.valueOf(userId)};
        return DbUtils.queryOne(NotificationSwitch.class, "packageName = ? and userId = ?", args);
    }

    /**
     * Null or empty lists are ignored; the database path writes the whole list with updateList.
     */
    public static void saveSwitches(List<NotificationSwitch> modelList) {
        if (modelList != null && !modelList.isEmpty()) {
            if (isSystemApp) {
                DbUtils.updateList(modelList);
            } else {
                SwitchStore.getInstance().saveSwitches(modelList);
            }
        }
    }

    /**
     * Off the database, records are removed one by one by package name and user id.
     */
    public static void deleteSwitches(List<NotificationSwitch> modelList) {
        if (modelList != null && !modelList.isEmpty()) {
            if (isSystemApp) {
                DbUtils.deleteList(modelList);
            } else {
                for (NotificationSwitch model : modelList) {
                    SwitchStore.getInstance().removeSwitch(model.getPackageName(), model.getUserId());
                }
            }
        }
    }
}
