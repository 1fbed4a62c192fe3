package unnamed;

import android.os.FileObserver;
import android.text.TextUtils;

public class NotificationFileObserver extends FileObserver {

    /**
     * Mask 8 is FileObserver.CLOSE_WRITE, so this fires when a file under /data/system is closed
     * after writing.
     */
    public NotificationFileObserver() {
        super("/data/system", 8);
    }

    @Override
    public void onEvent(int i, String path) {
        if (!TextUtils.isEmpty(path) && path.startsWith("notification_policy")) {
            PushLogger.forceDebug("notification file observer trigger");
            SwitchCacheManager.getInstance().scheduleReportIfEnabled();
        }
    }
}
