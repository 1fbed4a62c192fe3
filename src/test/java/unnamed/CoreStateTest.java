package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.huawei.android.pushagent.database.dao.AppConsent;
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
   public void theDatabaseHasEveryTable() {
      for (String table : TestHost.TABLES) {
         assertTrue(table, PushDatabase.getInstance().tableExists(table));
      }
   }

   @Test
   public void entitiesAreWrittenReadUpdatedAndDeletedThroughDbUtils() {
      assertTrue(DbUtils.insert2(new AppConsent("com.example.app", 0, 1)) > 0);
      AppConsent row = DbUtils.queryOne(AppConsent.class, "packageName = ? and userId = ?", new String[] {"com.example.app", "0"});
      assertEquals(1, row.getEnable());

      row.setEnable(0);
      DbUtils.update2(row);
      assertEquals(0, DbUtils.queryAll(AppConsent.class).get(0).getEnable());

      DbUtils.delete2(row);
      assertEquals(0L, DbUtils.countRecords("AppConsent", null, null));

      // The unique index keeps one switch row per package and user.
      DbUtils.insert2(new NotificationSwitch("com.example.app", 0, "1111", 0));
      DbUtils.insert2(new NotificationSwitch("com.example.app", 0, "0000", 1));
      DbUtils.insert2(new NotificationSwitch("com.example.app", 10, "0000", 1));
      assertEquals(2L, DbUtils.countRecords("NotificationSwitch", null, null));
   }

   @Test
   public void eventsAreRecordedAndCleanedByTheirRules() throws Exception {
      EventReporter.recordEvent(3, "connect");
      for (int i = 0; i < 50 && DbUtils.countRecords("PushEvents", null, null) == 0; i++) {
         Thread.sleep(20);
      }
      List<PushEvents> events = DbUtils.queryAll(PushEvents.class);
      assertEquals("3|connect", events.get(0).getEvent());

      PushEvents old = new PushEvents();
      old.setTimeStamp(System.currentTimeMillis() - 8 * 24 * 3600 * 1000L);
      old.setEvent("1|old");
      DbUtils.insert2(old);
      new EventCleanTask().run();
      assertEquals(1L, DbUtils.countRecords("PushEvents", null, null));

      // Every 500th write checks the table against the configured limit.
      PushConfig.getInstance().put("maxEventCount", 1L);
      boolean due = false;
      for (int i = 0; i < 500; i++) {
         due = EventReporter.checkCleanupDue();
         if (due) {
            break;
         }
      }
      assertTrue(due);
      PushConfig.getInstance().put("maxEventCount", 1000L);
      for (int i = 0; i < 500; i++) {
         assertFalse(EventReporter.checkCleanupDue());
      }
   }

   @Test
   public void statisticsAreKeptAsReportMessages() {
      StatisticsReporter.reportEvent(18, StatisticsReporter.buildEventInfo("com.example.app", 0, null));
      // The start-up work has reported its own events before.
      ReportMessage message = DbUtils.queryOne(ReportMessage.class, "eventId = ?", new String[] {"18"});
      assertEquals(18, message.getEventId());
      assertEquals("com.example.app|0|", message.getExtra());
      assertTrue(StatisticsReporter.shouldUpload());
   }

   @Test
   public void stateFlagsArePersisted() {
      AppContext.getInstance().setRegionSwitchTime(123L);
      AppContext.getInstance().forceQueryTrs();
      PushPreferences stored = new PushPreferences("app_context");
      assertEquals(123L, stored.getLong("switch_region_success_time", 0L));
      assertTrue(AppContext.getInstance().hasForcedTrsQuery());
      assertEquals(123L, AppContext.getInstance().getSwitchRegionSuccessTime());
   }
}
