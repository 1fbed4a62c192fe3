/*
 * Holds one process-wide LRU string map. release clears it and drops the reference, so getCache
 * returns null afterwards.
 */
package unnamed;

import java.util.Map;

public abstract class CacheHolder {
    private static Map<String, String> cache = new LruStringMap(64, 1.0f);

    public static Map<String, String> getCache() {
        return cache;
    }

    public static void release() {
        cache.clear();
        cache = null;
    }
}
