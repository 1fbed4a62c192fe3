package unnamed;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.INotificationManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;

import com.huawei.android.pushagent.PushService;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.lang.reflect.Array;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import unnamed.stub.PushServerStandIn;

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

   /** Waits up to 10 s, running the main thread's work meanwhile, until the condition holds. */
   public static void waitFor(BooleanSupplier condition) throws InterruptedException {
      for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
         shadowOf(Looper.getMainLooper()).idle();
         Thread.sleep(20);
      }
      assertTrue(condition.getAsBoolean());
   }

   /** The default network comes up, as the system tells the callback PushService registered. */
   public static void networkAvailable() {
      ConnectivityManager manager = PushService.getAppContext().getSystemService(ConnectivityManager.class);
      for (ConnectivityManager.NetworkCallback callback : shadowOf(manager).getNetworkCallbacks()) {
         if (callback instanceof DefaultNetworkCallback) {
            callback.onAvailable(manager.getActiveNetwork());
         }
      }
   }

   /** The intent of the armed alarm with this action, or null. */
   public static Intent alarm(String action) {
      AlarmManager manager = (AlarmManager) PushService.getAppContext().getSystemService(Context.ALARM_SERVICE);
      for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(manager).getScheduledAlarms()) {
         Intent intent = shadowOf(alarm.operation).getSavedIntent();
         if (action.equals(intent.getAction())) {
            return intent;
         }
      }
      return null;
   }

   /** The broadcasts sent so far with this action. */
   public static List<Intent> broadcasts(String action) {
      return shadowOf((Application) PushService.getAppContext()).getBroadcastIntents().stream()
            .filter(intent -> action.equals(intent.getAction())).collect(Collectors.toList());
   }

   /** Hands the intent to its processor, as PushService does. */
   public static void handOver(Intent intent) {
      ProcessorFactory.createProcessor(intent).process(PushService.getAppContext(), intent);
   }

   /** Installs an app of this process's uid in the package manager. */
   public static void installApp(String packageName) {
      PackageInfo info = new PackageInfo();
      info.packageName = packageName;
      info.applicationInfo = new ApplicationInfo();
      info.applicationInfo.packageName = packageName;
      info.applicationInfo.uid = Process.myUid();
      shadowOf(PushService.getAppContext().getPackageManager()).installPackage(info);
   }

   /** The user leaves notifications on: what the notification service answers for every app. */
   public static void allowNotifications() {
      ReflectionHelpers.setStaticField(NotificationManager.class, "sService", Proxy.newProxyInstance(
            INotificationManager.class.getClassLoader(), new Class<?>[] {INotificationManager.class}, (proxy, method, args) ->
            method.getName().equals("areNotificationsEnabledForPackage") ? Boolean.TRUE : method.getReturnType().isPrimitive()
            && method.getReturnType() != void.class ? Array.get(Array.newInstance(method.getReturnType(), 1), 0) : null));
   }

   /**
    * A first start finds nothing configured and stops; then the server's address, the app and its
    * token arrive, and the system starts the service again: it connects to the server and registers.
    */
   public static PushService startConnected(PushServerStandIn server, String app, String token) throws InterruptedException {
      start().onDestroy();
      PushConfig.getInstance().put("serverIps", server.getServerIps());
      PushConfig.getInstance().put("serverPublicKey", server.getPublicKey());
      PushConfig.getInstance().put("keyVersion", server.getKeyVersion());
      Settings.Global.putInt(PushService.getAppContext().getContentResolver(), Settings.Global.DEVICE_PROVISIONED, 1);
      installApp(app);
      String key = PushUtils.appendUserId(app, 0);
      SenderInfoDao.insertSenderInfo(key, "", "", "", "", false);
      SenderInfoDao.updateToken(key, "", token, "");
      PushService service = Robolectric.buildService(PushService.class).create().get();
      assertNotNull(server.awaitFrame(0x40, 1, 10000));
      waitFor(() -> PushConnection.getInstance().isConnectionNormal());
      return service;
   }

   /**
    * Sends a push message from the stand-in and gives the result code of the ack that answers it;
    * form results, which travel as acks of code -64, are not counted.
    */
   static int push(PushServerStandIn server, String msgIdHex, String token, int control, String payload) throws Exception {
      int acks = acks(server).size();
      server.sendPush(msgIdHex, token, control, null, payload);
      waitFor(() -> acks(server).size() > acks);
      return acks(server).get(acks).resultCode();
   }

   private static List<PushServerStandIn.Frame> acks(PushServerStandIn server) {
      return server.getFrames().stream().filter(frame -> frame.cmd == 0x45 && frame.resultCode() != -64)
            .collect(Collectors.toList());
   }

   /**
    * Waits until connection number n to the server is registered and the answer to its first
    * heartbeat handled: any frame from the server cancels the timeout of an upstream message sent
    * before it arrives.
    */
   static void connected(PushServerStandIn server, int n) throws InterruptedException {
      waitFor(() -> received(server, 0x40, n));
      waitFor(() -> PushConnection.getInstance().isConnectionNormal());
      waitFor(() -> received(server, 0x46, n));
      waitFor(() -> alarm("com.huawei.android.push.intent.HEARTBEAT_RSP_TIMEOUT") == null);
   }

   private static boolean received(PushServerStandIn server, int cmd, int connection) {
      return server.getFrames().stream().anyMatch(frame -> frame.cmd == cmd && frame.connection >= connection);
   }

   /** Creates the service on a fresh data directory and waits until its start-up work has run. */
   public static PushService start() throws InterruptedException {
      delete(DATA_DIR);
      DATA_DIR.mkdirs();
      boolean ranBefore = PushService.getAppContext() != null;
      if (ranBefore) {
         // A service ran before in this process: its stores and tables still hold its values, and
         // the cache resend's throttle the time of its last batch.
         clearStores();
         clearTables();
         ReflectionHelpers.setStaticField(CacheResender.class, "lastResendTime", 0L);
      }
      PushService service = Robolectric.buildService(PushService.class).create().get();
      if (!ranBefore) {
         clearTables();
      }
      awaitServiceThread();
      return service;
   }

   /** Waits until the service's thread (AsyncSeqThread) has run what was posted to it before. */
   static void awaitServiceThread() throws InterruptedException {
      CountDownLatch done = new CountDownLatch(1);
      AsyncSeqThread.post(done::countDown);
      assertTrue(done.await(10, TimeUnit.SECONDS));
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
