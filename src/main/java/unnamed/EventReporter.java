/*
 * Gates event recording and table cleanup on a build check plus an availability check, then hands
 * the work to AsyncTaskRunner as Runnable tasks. A static call counter, advanced by
 * checkCleanupDue from EventWriteTask, decides when the events table is tested against its size
 * limit.
 */
package unnamed;

import com.huawei.android.pushagent.PushService;
import com.huawei.android.pushagent.database.dao.PushEvents;

public final class EventReporter {
   /**
    * Calls since the last check; reset to 0 on the 500th call, so it stays well inside short
    * range.
    */
   private static short eventCounter;

   public static boolean canRecordEvent(String eventTag) {
      if (!isEventReportingEnabled()) {
         return false;
      } else {
         return EventFilter.getInstance().isTagAllowed(eventTag);
      }
   }

   public static void recordEvent(int eventType, String eventContent) {
      if (isEventReportingEnabled()) {
         EventWriteTask task = new EventWriteTask(eventType, eventContent);
         AsyncTaskRunner.execute(task);
      }
   }

   // Every 500th call, reports whether the events table has reached its configured limit
   static boolean checkCleanupDue() {
      ++eventCounter;
      if (eventCounter < 500) {
         return false;
      } else {
         eventCounter = 0;
         // Null selection and arguments count every row in the table.
         long eventCount = DbUtils.countRecords(PushEvents.class.getSimpleName(), null, null);
         // True once the count reaches the limit, e.g. a limit of 1000 and 1000 rows gives true.
         return eventCount < PushConfig.getInstance().getMaxEventCount() ? false : true;
      }
   }

   public static void scheduleCleanup() {
      if (isEventReportingEnabled()) {
         EventCleanTask task = new EventCleanTask();
         AsyncTaskRunner.execute(task);
      }
   }

   private static boolean isEventReportingEnabled() {
      return BuildChecker.isEventReportSupported() && AvailabilityChecker.isEnabled(PushService.getAppContext());
   }

   public static boolean isAllowedByRule(long eventId) {
      if (!isEventReportingEnabled()) {
         return false;
      } else {
         return EventFilter.getInstance().isIdAllowed(eventId);
      }
   }
}
