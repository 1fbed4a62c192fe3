/*
 * Supplies a random UUID that is created on the first read and kept in the "PushUuid" preferences,
 * so later reads return the same value.
 */
package unnamed;

import android.text.TextUtils;

import java.util.UUID;

public class PushUuidStore extends PushPreferences {

    private PushUuidStore() {
        super("PushUuid");
    }

    public static PushUuidStore create() {
        return new PushUuidStore();
    }


    public String getUuid() {
        String uuid = getString("randomUuid", "");
        if (TextUtils.isEmpty(uuid)) {
            uuid = UUID.randomUUID().toString();
            put("randomUuid", uuid);
        }
        return uuid;
    }
}
