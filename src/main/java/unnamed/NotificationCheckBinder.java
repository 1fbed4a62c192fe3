/*
 * Binder whose notification check logs, then returns NotificationRightChecker's channel query
 * result for the given bundle.
 */
package unnamed;

import android.os.Bundle;

public class NotificationCheckBinder extends NotificationStub {
  
  @Override
  public Bundle checkNotification(Bundle bundle) {
    PushLogger.info("begin to check notification");
    return NotificationRightChecker.queryNotificationChannel(bundle);
  }
  
}
