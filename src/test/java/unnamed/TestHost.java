package unnamed;

import com.huawei.android.pushagent.PushService;

import org.robolectric.Robolectric;

import java.io.File;

/**
 * Starts PushService under Robolectric as the Android system does, on a fresh /data/misc/hwpush
 * (the program's fixed data directory; the tests run as root).
 */
public final class TestHost {
   static final File DATA_DIR = new File("/data/misc/hwpush");

   static final String[] TABLES = {"TransMessage", "PushEvents", "ReportMessage", "UpStreamMessage", "WiseTask",
      "LocationTrigger", "ZoneMessage", "Profile", "SenderInfo", "SenderInfoBackup", "NotificationSwitch", "CampaignMsg",
      "Receipt", "PushMsgLaunchAppInfo", "AppConsent", "HistoryMsgBean", "FormReceipt", "LiveInfo", "NotificationCtrl",
      "LiveReportInfo"};

   private TestHost() {
   }

   public static PushService start() {
      delete(DATA_DIR);
      DATA_DIR.mkdirs();
      PushService service = Robolectric.buildService(PushService.class).create().get();
      for (String table : TABLES) {
         DbUtils.deleteTable(table);
      }
      return service;
   }

   private static void delete(File file) {
      // The database stays open in PushDatabase for the whole run: tests empty its tables instead.
      if (file.getName().startsWith("push.db")) {
         return;
      }
      File[] children = file.listFiles();
      if (children != null) {
         for (File child : children) {
            delete(child);
         }
      }
      file.delete();
   }
}
