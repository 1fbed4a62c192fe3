package unnamed;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A string map that keeps at most maxSize entries in access order, dropping the least recently
 * used entry when a put goes past the bound.
 */
public class LruStringMap extends LinkedHashMap<String, String> {
    private final int maxSize;

    public LruStringMap(int maxSize, float loadFactor) {
        super(maxSize, loadFactor, true);
        this.maxSize = maxSize;
    }

    @Override
    protected boolean removeEldestEntry(Map.Entry<String, String> eldest) {
        return size() > maxSize;
    }
}
