/*
 * Background job that stores one event row stamped with the current time, first wiping the whole
 * events table when EventReporter reports its limit reached.
 */
package unnamed;

import com.huawei.android.pushagent.database.dao.PushEvents;

class EventWriteTask implements Runnable {
   final int eventType;

   final String eventContent;

   EventWriteTask(int eventType, String eventContent) {
      this.eventType = eventType;
      this.eventContent = eventContent;
   }

   @Override
   public void run() {
      // A failed wipe drops the event after logging; after a successful wipe, or when no wipe is
      // due, the insert runs.
      if (EventReporter.checkCleanupDue()
            && !DbUtils.deleteTable(PushEvents.class.getSimpleName())) {
         PushLogger.error("clear table PushEvents failed");
      } else {
         PushEvents event = new PushEvents();
         event.setTimeStamp(System.currentTimeMillis());
         StringBuilder sb = new StringBuilder(128);
         // The stored text is the type, a bar, then the content, e.g. 3|boot.
         sb.append(eventType).append("|").append(eventContent);
         event.setEvent(sb.toString());
         DbUtils.insert(event);
      }
   }
}
