package unnamed;

import android.util.ArrayMap;

/**
 * In-memory copy of a switch preference store, shared by AppSwitchCache and AppSwitchManager.
 * Subclasses fill the map from their store and do their own locking.
 */
public abstract class SwitchCacheBase {
    protected final ArrayMap<String, Object> cache;

    protected SwitchCacheBase(int initialCapacity) {
        this.cache = new ArrayMap<>(initialCapacity);
    }

    /**
     * A missing key or a value of another type gives def.
     */
    int getInt(String key, int def) {
        Object value = this.cache.get(key);
        return value instanceof Integer ? (Integer) value : def;
    }

    boolean getBoolean(String key, boolean def) {
        Object value = this.cache.get(key);
        return value instanceof Boolean ? (Boolean) value : def;
    }
}
