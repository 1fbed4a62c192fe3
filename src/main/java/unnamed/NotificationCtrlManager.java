/*
 * Keeps per-package notification control rows in the NotificationCtrl table and triggers their
 * refresh through a broadcast. Rows are created with updateTime 0 by insertPkgCtrl or
 * insertNotificationCtrl. sendNcExtensionBroadcast asks the push agent's NC extension to fetch
 * config for one package, or for a batch of stale ones. updateAppConfig then writes the fetched
 * JSON back and stamps updateTime with the current time, so a nonzero updateTime is how callers
 * tell a filled row from a placeholder. Rows are reached by pkgName, either through DbUtils object
 * calls or through formatted SQL.
 */
package unnamed;

import android.content.Intent;
import android.text.TextUtils;

import com.huawei.android.pushagent.PushService;
import com.huawei.android.pushagent.database.dao.NotificationCtrl;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class NotificationCtrlManager {
    /**
     * Integer placeholders take quota, style, category, msgCtrl and updateTime, while the two %s
     * values sit inside single-quoted SQL literals.
     */
    private static final String UPDATE_NOTIFICATION_CTRL_SQL = "update NotificationCtrl "
            + "set quota = %d, style = %d, category = %d, liveRight = '%s', msgCtrl = %d, updateTime = %d "
            + "where pkgName = '%s'";

    /**
     * Picks up to 100 packages whose config is older than the lower bound or stamped in the
     * future, oldest first; getPkgNamesToSync supplies both bounds.
     */
    private static final String SELECT_LATEST_PKG_SQL = "select pkgName from NotificationCtrl "
            + "where updateTime < %d or updateTime > %d order by updateTime asc limit 100";

    private static final String DELETE_NOTIFICATION_CTRL_SQL = "delete from NotificationCtrl where pkgName = '%s'";

    public static void saveNotificationCtrl(NotificationCtrl model) {
        DbUtils.update(model);
    }

    /**
     * Only pkgName, updateTime, expireTime and msgCnt are set; updateTime 0 keeps
     * queryNotificationChannel treating the package as having no fetched config.
     */
    public static void insertNotificationCtrl(String pkg, long expireTime, int msgCnt) {
        NotificationCtrl dbItem = new NotificationCtrl();
        dbItem.setPkgName(pkg);
        dbItem.setUpdateTime(0L);
        dbItem.setExpireTime(expireTime);
        dbItem.setMsgCnt(msgCnt);
        DbUtils.insert(dbItem);
    }

    public static NotificationCtrl queryNotificationCtrl(String pkg) {
        return DbUtils.queryOne(NotificationCtrl.class, " pkgName = ?", new String[]{pkg});
    }

    /**
     * Placeholder row holding only pkgName and updateTime 0, created when a channel query finds no
     * row, so the later config update has a row to write into.
     */
    public static void insertPkgCtrl(String pkg) {
        NotificationCtrl ctrl = new NotificationCtrl();
        ctrl.setPkgName(pkg);
        ctrl.setUpdateTime(0L);
        DbUtils.insert(ctrl);
    }

    /**
     * An empty pkg switches to a batch of stale packages read from the table, and an empty list
     * ends with a warning and no broadcast. The three URLs are looked up by country code, and the
     * intent is limited to the push agent package and sent to the current user.
     */
    public static void sendNcExtensionBroadcast(String pkg) {
        List<String> pkgList = getPkgNamesToSync(pkg);
        if (pkgList.isEmpty()) {
            PushLogger.warn("pkg is empty");
            return;
        }

        PushLogger.info("send broadcast to push nc extension, pkg is " + pkg + ", size is " + pkgList.size());
        Intent intent = new Intent("com.huawei.android.push.intent.NC_EXTENSION");
        intent.putStringArrayListExtra("pkgName", (ArrayList<String>) pkgList);
        intent.putExtra("appConfigUrl", GrsClient.getInstance().getUrl(
                PushConfig.getInstance().getCountryCode(), "topicUrl"));
        intent.putExtra("root", GrsClient.getInstance().getUrl(
                PushConfig.getInstance().getCountryCode(), "tsmsCredentialUrl"));

        intent.putExtra("cdn", GrsClient.getInstance().getUrl(
                PushConfig.getInstance().getCountryCode(), "CDN"));

        intent.setPackage("com.huawei.android.pushagent");
        PushUtils.sendBroadcastToUser(PushService.getAppContext(), intent, UserIdUtils.getCurrentUserId());
    }

    /**
     * Expects a JSON array of objects keyed by pkgName; freqCtrlNum defaults to 2, and style,
     * category and msgCtrl default to 0. Each object changes a row only if one already exists,
     * since this is an UPDATE. A parse or database error stops the loop and is logged, and entries
     * already applied stay in place.
     */
    public static void updateAppConfig(String response) {
        try {
            JSONArray array = new JSONArray(response);
            for (int i = 0; i < array.length(); i++) {
                JSONObject json = array.getJSONObject(i);
                String pkgName = json.optString("pkgName");
                int quota = json.optInt("freqCtrlNum", 2);
                int style = json.optInt("style", 0);
                int category = json.optInt("category", 0);
                String liveRight = json.optString("liveActivity");
                int msgCtrl = json.optInt("msgCtrl");
                // This stamp marks the row as configured and starts the one-day freshness window
                // that queryNotificationChannel checks.
                long updateTime = System.currentTimeMillis();

                // quotes are doubled so the values stay inside their SQL literals
                String sql = String.format(Locale.ENGLISH,
                        UPDATE_NOTIFICATION_CTRL_SQL,
                        quota, style, category, liveRight.replace("'", "''"), msgCtrl, updateTime,
                        pkgName.replace("'", "''"));
                DbUtils.updateBySql(sql);
            }

            PushLogger.info("succeed to update app config");
        } catch (Exception err) {
            PushLogger.errorMessage("save app config failed");
        }
    }

    private static List<String> getPkgNamesToSync(String pkg) {
        if (!TextUtils.isEmpty(pkg)) {
            List<String> list = new ArrayList<>(1);
            list.add(pkg);
            return list;
        }

        // 82800000 ms is 23 hours. With curTime 100,000,000 the query takes rows with updateTime
        // below 17,200,000 or above 100,000,000, so placeholder rows stamped 0 are included.
        // Locale.ENGLISH keeps the digits ASCII.
        long curTime = System.currentTimeMillis();
        String sql = String.format(Locale.ENGLISH,
                SELECT_LATEST_PKG_SQL,
                curTime - 82800000L, curTime);
        return DbUtils.queryColumn("pkgName", sql);
    }

    public static void deleteNotificationCtrl(String pkg) {
        // An empty package name deletes nothing; quotes are doubled before the name goes into the
        // literal.
        if (!TextUtils.isEmpty(pkg)) {
            String sql = String.format(Locale.ENGLISH,
                    DELETE_NOTIFICATION_CTRL_SQL, pkg.replace("'", "''"));
            DbUtils.execSql(sql);
        }
    }
}
