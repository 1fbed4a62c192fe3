/*
 * Checks how the database keeps its rows, with no push server involved: the unique index on
 * notification-switch rows, how push events are recorded and cleaned, and how statistics are
 * stored. Each test starts from TestHost.start() and then drives the store directly through
 * DbUtils, EventReporter and StatisticsReporter.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.huawei.android.pushagent.database.dao.NotificationSwitch;
import com.huawei.android.pushagent.database.dao.PushEvents;
import com.huawei.android.pushagent.database.dao.ReportMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CoreStateTest {
   @Before
   public void setUp() throws Exception {
      TestHost.start();
   }

   @Test
   public void theUniqueIndexKeepsOneSwitchRowPerPackageAndUser() {
      // The second insert repeats package and user 0, so the count stays at 2: one row for user 0
      // and one for user 10.
      DbUtils.insert(new NotificationSwitch("com.example.app", 0, "1111", 0));
      DbUtils.insert(new NotificationSwitch("com.example.app", 0, "0000", 1));
      DbUtils.insert(new NotificationSwitch("com.example.app", 10, "0000", 1));
      assertEquals(2L, DbUtils.countRecords("NotificationSwitch", null, null));
   }

   @Test
   public void eventsAreRecordedAndCleanedByTheirRules() throws Exception {
      EventReporter.recordEvent(3, "connect");
      // Polls up to 50 × 20 ms, about one second, until the recorded event shows up as a row.
      for (int i = 0; i < 50 && DbUtils.countRecords("PushEvents", null, null) == 0; i++) {
         Thread.sleep(20);
      }
      List<PushEvents> events = DbUtils.queryAll(PushEvents.class);
      assertEquals("3|connect", events.get(0).getEvent());

      PushEvents old = new PushEvents();
      // Eight days old, so the clean task removes it and keeps only the recent "3|connect" row,
      // leaving a count of 1.
      old.setTimeStamp(System.currentTimeMillis() - 8 * 24 * 3600 * 1000L);
      old.setEvent("1|old");
      DbUtils.insert(old);
      new EventCleanTask().run();
      assertEquals(1L, DbUtils.countRecords("PushEvents", null, null));

      // Every 500th write checks the table against the configured limit.
      PushConfig.getInstance().put("maxEventCount", 1L);
      boolean due = false;
      for (int i = 0; i < 500; i++) {
         // With a limit of 1, one of the next 500 calls must report a check as due.
         due = EventReporter.checkCleanupDue();
         if (due) {
            break;
         }
      }
      assertTrue(due);
      PushConfig.getInstance().put("maxEventCount", 1000L);
      for (int i = 0; i < 500; i++) {
         // With the limit raised to 1000, none of the next 500 calls reports a check as due.
         assertFalse(EventReporter.checkCleanupDue());
      }
   }

   @Test
   public void statisticsAreKeptAsReportMessages() {
      StatisticsReporter.reportEvent(18, StatisticsReporter.buildEventInfo("com.example.app", 0, null));
      // The start-up work has reported its own events before.
      ReportMessage message = DbUtils.queryOne(ReportMessage.class, "eventId = ?", new String[] {"18"});
      assertEquals(18, message.getEventId());
      // buildEventInfo joins package, user and the null third part with "|", which gives
      // "com.example.app|0|".
      assertEquals("com.example.app|0|", message.getExtra());
      assertTrue(StatisticsReporter.shouldUpload());
   }
}
