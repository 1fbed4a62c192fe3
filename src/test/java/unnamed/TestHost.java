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
      boolean ranBefore = PushService.getAppContext() != null;
      if (ranBefore) {
         // A service ran before in this process: its stores and tables still hold its values.
         clearStores();
         clearTables();
      }
      PushService service = Robolectric.buildService(PushService.class).create().get();
      if (!ranBefore) {
         clearTables();
      }
      return service;
   }

   private static void clearTables() {
      for (String table : TABLES) {
         DbUtils.deleteTable(table);
      }
   }

   /** The stores keep their values in memory too: empty every PushPreferences singleton. */
   private static void clearStores() {
      try {
         File classes = new File(TestHost.class.getClassLoader().getResource("unnamed/PushPreferences.class").toURI());
         for (String name : classes.getParentFile().list()) {
            if (!name.endsWith(".class") || name.contains("$")) {
               continue;
            }
            try {
               Class<?> store = Class.forName("unnamed." + name.replace(".class", ""), false, TestHost.class.getClassLoader());
               if (PushPreferences.class.isAssignableFrom(store) && store != PushPreferences.class) {
                  ((PushPreferences) store.getMethod("getInstance").invoke(null)).clearAll();
               }
            } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
               // Not a singleton store, or not ready before the service exists.
            }
         }
      } catch (java.net.URISyntaxException e) {
         throw new IllegalStateException(e);
      }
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
