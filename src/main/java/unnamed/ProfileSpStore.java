package unnamed;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The profiles kept in the "push_profile" preferences while the database is not used: key
 * "pkg/userId/subjectId/profileId", value "type/state/openId", state "0" logged in and "-1" logged
 * out.
 */
public class ProfileSpStore extends PushPreferences {
    private static WeakReference<ProfileSpStore> instanceRef = new WeakReference<>(new ProfileSpStore());

    private ProfileSpStore() {
        super("push_profile");
    }

    public static synchronized ProfileSpStore getInstance() {
        ProfileSpStore current = instanceRef.get();
        if (current == null) {
            current = new ProfileSpStore();
            instanceRef = new WeakReference<>(current);
        }
        return current;
    }

    /**
     * Removes every profile whose key starts with the prefix, e.g. "pkg/00/" for all profiles of a
     * package and user.
     */
    public void removeAllProfiles(String prefix) {
        List<String> keys = new ArrayList<>();
        for (String key : getAll().keySet()) {
            if (key.startsWith(prefix)) {
                keys.add(key);
            }
        }
        removeKeys(keys);
    }

    /**
     * Sets state "0" on the user's type 1 profiles logged in with this open id.
     */
    public void markLoggedIn(String openId, String userId) {
        setTypeOneState(userId, openId, "0");
    }

    /**
     * Sets state "-1" on all of the user's type 1 profiles, whatever their open id.
     */
    public void markLoggedOut(String userId) {
        setTypeOneState(userId, null, "-1");
    }

    private void setTypeOneState(String userId, String openId, String state) {
        for (Map.Entry<String, ?> entry : getAll().entrySet()) {
            String[] keyParts = entry.getKey().split("/", -1);
            String[] values = String.valueOf(entry.getValue()).split("/", -1);
            if (keyParts.length < 4 || values.length < 3 || !keyParts[1].equals(userId) || !"1".equals(values[0])) {
                continue;
            }
            if (openId == null || openId.equals(values[2])) {
                put(entry.getKey(), values[0] + "/" + state + "/" + values[2]);
            }
        }
    }
}
