/*
 * Stores and reads one JSON entry per token key in the push_sender_app preferences. saveSenderApp
 * builds the entry and writes it under the key from TokenUtils.joinPath. Each getter parses the
 * stored text again through getEntry and reads one field, so a read sees the last write. The
 * overloads that take a package and a subject id build the same key that the save uses.
 */
package unnamed;

import org.json.JSONException;
import org.json.JSONObject;

import java.lang.ref.WeakReference;

/**
 * The sender parameters an app registered with (project id, app id, fast-app flag), under its
 * token key "pkg/uu[/subjectId]", while the database is not used. Each value is one JSON object;
 * a missing or unreadable entry reads as "" and 0.
 */
public class AppConfigStore extends PushPreferences {
    /**
     * Created when the class loads. Because the reference is weak, the instance may be collected;
     * getInstance then makes a new one over the same store.
     */
    private static WeakReference<AppConfigStore> instanceRef = new WeakReference<>(new AppConfigStore());

    private AppConfigStore() {
        super("push_sender_app");
    }

    public static synchronized AppConfigStore getInstance() {
        AppConfigStore current = instanceRef.get();
        if (current == null) {
            current = new AppConfigStore();
            instanceRef = new WeakReference<>(current);
        }
        return current;
    }

    /**
     * A missing key reads as "{}", so the getters get "" or 0 from the empty object, just as they
     * do for unreadable text.
     */
    private JSONObject getEntry(String key) {
        try {
            return new JSONObject(getString(key, "{}"));
        } catch (JSONException e) {
            PushLogger.errorMessage("sender app entry is not json");
            return new JSONObject();
        }
    }

    public String getProjectId(String key) {
        return getEntry(key).optString("projectId");
    }

    public String getProjectId(String pkgWithUserId, String subjectId) {
        return getProjectId(TokenUtils.joinPath(pkgWithUserId, subjectId));
    }

    public String getAppId(String key) {
        return getEntry(key).optString("appId");
    }

    public String getAppId(String pkgWithUserId, String subjectId) {
        return getAppId(TokenUtils.joinPath(pkgWithUserId, subjectId));
    }

    public int getFastAppFlag(String key) {
        return getEntry(key).optInt("fastAppFlag");
    }

    public int getFastAppFlag(String pkgWithUserId, String subjectId) {
        return getFastAppFlag(TokenUtils.joinPath(pkgWithUserId, subjectId));
    }

    /**
     * Replaces the whole entry, and a null project or app id is written as "". If building the
     * object fails, nothing is written and the old entry stays.
     */
    public void saveSenderApp(String pkgWithUserId, String subjectId, String projectId, String appId, boolean isFastApp) {
        JSONObject entry = new JSONObject();
        try {
            entry.put("projectId", StringUtils.nullToEmpty(projectId));
            entry.put("appId", StringUtils.nullToEmpty(appId));
            entry.put("fastAppFlag", TokenUtils.boolToInt(isFastApp));
        } catch (JSONException e) {
            PushLogger.errorMessage("build sender app entry failed");
            return;
        }
        put(TokenUtils.joinPath(pkgWithUserId, subjectId), entry.toString());
    }
}
