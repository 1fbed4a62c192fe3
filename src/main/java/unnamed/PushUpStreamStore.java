/*
 * Keeps upstream records in the "PushUpStream" preference store, through one shared instance that
 * is held weakly and rebuilt on demand by the synchronized getInstance.
 */
package unnamed;

import java.lang.ref.WeakReference;

public class PushUpStreamStore extends PushPreferences {

    private static WeakReference<PushUpStreamStore> instance = new WeakReference<>(new PushUpStreamStore());
    private PushUpStreamStore() {
        super("PushUpStream");
    }

    synchronized public static PushUpStreamStore getInstance() {
        PushUpStreamStore current = instance.get();
        if (current == null) {
            current = new PushUpStreamStore();
            instance = new WeakReference<>(current);
        }
        return current;
    }

    public void saveUpStream(String key, int upStreamId, long recvUtcTime, int count) {
        // The key is the caller key, "_" and the id, and the value is the time, "_" and the count;
        // key "a", id 3, time 100 and count 2 give "a_3" to "100_2".
        put(key + "_" + upStreamId, recvUtcTime + "_" +  count);
    }

    public String getUpStream(String key, int type) {
        return getStringOrEmpty(key + "_" + type);
    }
}
