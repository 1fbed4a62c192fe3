/*
 * Counts token requests per app id in memory and reports them in batches. countTokenApply
 * increments a counter and ignores empty ids. flushTokenApplyTimes reports entries as event 61 and
 * removes each one once it is reported, so a reported app's count starts again from zero.
 */
package unnamed;

import android.text.TextUtils;
import android.util.ArrayMap;

import java.util.Iterator;
import java.util.Map;

public class TokenApplyStats {
    private static final Map<String, Integer> applyTimes = new ArrayMap<>();
    /**
     * Both methods synchronize on this object, so counting and flushing never interleave on the
     * map.
     */
    private static final Object lock = new byte[0];

    public static void countTokenApply(String appId) {
        if (!TextUtils.isEmpty(appId)) {
            synchronized (lock) {
                int times = 0;
                if (applyTimes.containsKey(appId)) {
                    times = applyTimes.get(appId);
                }
                times++;
                applyTimes.put(appId, times);
                if (PushLogger.isDebugEnabled()) {
                    PushLogger.forceDebug("reportEvent cacheTokenApplyTimesList:" + applyTimes);
                }
            }
        }
    }

    public static void flushTokenApplyTimes() {
        synchronized (lock) {
            // at most 20 entries are reported per flush
            int tokenApplyTimesNeedFlush = applyTimes.size();
            if (tokenApplyTimesNeedFlush > 20) {
                tokenApplyTimesNeedFlush = 20;
            }
            Iterator<Map.Entry<String, Integer>> iterator = applyTimes.entrySet().iterator();
            while (iterator.hasNext()) {
                if (tokenApplyTimesNeedFlush <= 0) {
                    break;
                }
                tokenApplyTimesNeedFlush--;
                Map.Entry<String, Integer> entry = iterator.next();
                StatisticsReporter.reportEvent(61, StatisticsReporter.buildEventInfo(entry.getKey(), entry.getValue()));
                // With 25 counted apps, a flush reports and removes 20, and the other 5 keep their
                // counts until the next flush.
                iterator.remove();
            }
        }
    }
}
