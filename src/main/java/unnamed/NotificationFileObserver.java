/*
 * Watches /data/system for files closed after writing; when a changed file's name starts with
 * notification_policy, it logs the event and asks SwitchCacheManager to schedule a report.
 */
package unnamed;

import android.os.FileObserver;
import android.text.TextUtils;

public class NotificationFileObserver extends FileObserver {

    /**
     * Fires when a file under /data/system is closed after writing.
     */
    public NotificationFileObserver() {
        super("/data/system", FileObserver.CLOSE_WRITE);
    }

    @Override
    public void onEvent(int event, String path) {
        if (!TextUtils.isEmpty(path) && path.startsWith("notification_policy")) {
            PushLogger.forceDebug("notification file observer trigger");
            SwitchCacheManager.getInstance().scheduleReportIfEnabled();
        }
    }
}
