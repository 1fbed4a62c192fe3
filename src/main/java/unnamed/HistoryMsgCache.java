package unnamed;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The message ids already handled, kept in memory when the database is not used, so that a
 * repeated downlink message is answered as a duplicate. Only the 500 most recent ids are kept.
 */
public class HistoryMsgCache {
    private static final int MAX_SIZE = 500;

    private static final HistoryMsgCache INSTANCE = new HistoryMsgCache();

    private final Map<String, Boolean> msgIds = new LinkedHashMap<String, Boolean>(MAX_SIZE, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, Boolean> eldest) {
            return size() > MAX_SIZE;
        }
    };

    private HistoryMsgCache() {
    }

    public static HistoryMsgCache getInstance() {
        return INSTANCE;
    }

    /**
     * The flag is kept with the id, so an id is found again only with the same flag.
     */
    public synchronized void add(String msgId, boolean flag) {
        msgIds.put(flag + "/" + msgId, Boolean.TRUE);
    }

    public synchronized boolean contains(String msgId, boolean flag) {
        return msgIds.containsKey(flag + "/" + msgId);
    }
}
