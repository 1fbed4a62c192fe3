package unnamed;

import android.text.TextUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Random ids that end this agent's notification channel ids for a package, one per package and
 * channel level (see NotificationChannelUtils.buildChannelId). Keys are "package/priority". An id
 * is created on first use and kept until removeRandomIds, for every user.
 */
public class RandomIdUtils extends PushPreferences {
    private static WeakReference<RandomIdUtils> instanceRef = new WeakReference<>(new RandomIdUtils());

    private RandomIdUtils() {
        super("channel_random_id");
    }

    public static synchronized RandomIdUtils getInstance() {
        RandomIdUtils current = instanceRef.get();
        if (current == null) {
            current = new RandomIdUtils();
            instanceRef = new WeakReference<>(current);
        }
        return current;
    }

    /**
     * 32 lowercase hex digits, so no id begins with a level name that parseChannelPriority checks.
     * An empty package name gives "".
     */
    public static String getChannelRandomId(String packageName, int priority) {
        if (TextUtils.isEmpty(packageName)) {
            return "";
        }
        return getInstance().getOrCreate(TokenUtils.joinPath(packageName, String.valueOf(priority)));
    }

    private synchronized String getOrCreate(String key) {
        String randomId = getStringOrEmpty(key);
        if (TextUtils.isEmpty(randomId)) {
            randomId = UUID.randomUUID().toString().replace("-", "");
            put(key, randomId);
        }
        return randomId;
    }

    public boolean containsRandomId(String packageName, int priority, String randomId) {
        if (TextUtils.isEmpty(packageName) || TextUtils.isEmpty(randomId)) {
            return false;
        }
        return randomId.equals(getStringOrEmpty(TokenUtils.joinPath(packageName, String.valueOf(priority))));
    }

    public void removeRandomIds(String packageName) {
        if (TextUtils.isEmpty(packageName)) {
            return;
        }
        String prefix = packageName + "/";
        List<String> keys = new ArrayList<>();
        for (String key : getAll().keySet()) {
            if (key.startsWith(prefix)) {
                keys.add(key);
            }
        }
        if (!keys.isEmpty()) {
            removeKeys(keys);
        }
    }
}
