/*
 * Emptiness checks that accept null: a null collection or map counts as empty.
 */
package unnamed;

import java.util.Collection;
import java.util.Map;

public abstract class CollectionUtils {
    public static boolean isEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }

    public static boolean isEmpty(Map<?, ?> map) {
        return map == null || map.isEmpty();
    }
}
