package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.INotificationManager;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.provider.Settings;

import com.huawei.android.pushagent.PushService;
import com.huawei.android.pushagent.database.dao.SenderInfo;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import unnamed.stub.AwarenessHostStandIn;
import unnamed.stub.PushServerStandIn;

/**
 * The awareness (wise) tasks of a client app: task lists from the server, the host app that
 * evaluates their barriers (AwarenessHostStandIn), the alarms, and what reaches the notification
 * centre: the shown messages and the awareness reports.
 */
@RunWith(RobolectricTestRunner.class)
public class AwarenessTest {
   static final String PKG = "com.example.app";
   static final String TOKEN = "token-of-example-app";

   private TimeZone defaultZone;
   private Context ctx;
   private AwarenessHostStandIn host;
   private PushServerStandIn server;
   // What the notification centre receives: shown task messages and awareness report events.
   private final List<String> shown = new ArrayList<>();
   private final List<String> reports = new ArrayList<>();

   @Before
   public void setUp() throws Exception {
      // Local noon: clear of the night (no polling work) and of the 06:00-08:10 alarm windows.
      defaultZone = TimeZone.getDefault();
      // Hours since the epoch modulo 24 give the UTC hour; with UTC 09:xx the offset is 12 - 9 =
      // +3, formatted "GMT+03", and with UTC 20:xx it is -8, giving "GMT-08", so the local clock
      // always reads 12:xx.
      int utcHour = (int) (System.currentTimeMillis() / 3600000L % 24);
      TimeZone.setDefault(TimeZone.getTimeZone(String.format(Locale.ROOT, "GMT%+03d:00", 12 - utcHour)));
      // drain lets the start work queued on AsyncSeqThread finish before the configuration below
      // is written.
      TestHost.start();
      drain();
      ctx = PushService.getAppContext();
      // Bit 1 (value 2) is set only after TestHost.start, so that start ran with the feature off,
      // which the last test depends on.
      PushConfig.getInstance().put("featureFlags", 1 << 1);
      String hostPkg = PackageHelper.getHostPackageName(ctx);
      install(hostPkg, 60000000);
      PackageHelper.resetVersionCache(hostPkg);
      // install marks every requested permission as granted, so the client holds all three
      // location permissions.
      install(PKG, 1, "android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION",
         "android.permission.ACCESS_BACKGROUND_LOCATION");
      // The stored token must match each task's pushToken; a task with another token is rejected
      // with ret 35 in the first test.
      SenderInfo sender = new SenderInfo();
      sender.setPackageName(PKG);
      sender.setUserId(0);
      sender.setSubjectId("");
      sender.setToken(TOKEN);
      DbUtils.insert(sender);
      enableAppNotifications();
      host = AwarenessHostStandIn.register(ctx);
      ctx.registerReceiver(new BroadcastReceiver() {
         @Override
         public void onReceive(Context context, Intent intent) {
            // Only PUSH broadcasts carrying a task_id count as a shown task message; their
            // selfshow_info bytes are kept as UTF-8 text.
            if (intent.hasExtra("task_id")) {
               shown.add(new String(intent.getByteArrayExtra("selfshow_info"), StandardCharsets.UTF_8));
            }
         }
      }, new IntentFilter("com.huawei.intent.action.PUSH"), Context.RECEIVER_EXPORTED);
      ctx.registerReceiver(new BroadcastReceiver() {
         @Override
         public void onReceive(Context context, Intent intent) {
            // Only control_type 5 carries awareness reports; each entry is recorded as
            // "taskId:eventId", for example "s2:33".
            if (intent.getIntExtra("control_type", 0) != 5) {
               return;
            }
            try {
               JSONArray data = new JSONArray(intent.getStringExtra("awarenessReportData"));
               for (int i = 0; i < data.length(); i++) {
                  reports.add(data.getJSONObject(i).getString("task_id") + ":" + data.getJSONObject(i).getString("awaress_event_id"));
               }
            } catch (Exception e) {
               // Rethrowing makes malformed report data fail the test instead of being silently
               // skipped.
               throw new IllegalStateException(e);
            }
         }
      }, new IntentFilter("com.huawei.android.push.intent.NC_CONTROL_INFO"), Context.RECEIVER_EXPORTED);
   }

   @After
   public void tearDown() throws Exception {
      TimeZone.setDefault(defaultZone);
      if (server != null) {
         ConnectManager.getInstance().resetWithCode(270);
         server.close();
      }
   }

   @Test
   public void serverTaskListIsCheckedStoredAndAcknowledged() throws Exception {
      connect();
      JSONObject wrongToken = geofenceTask("g2", "x").put("pushToken", "another token");
      // Three tasks: g1 and s1 carry the stored token, g2 carries another one.
      server.sendCommand(new JSONObject().put("cmdid", -30).put("taskList",
         new JSONArray().put(geofenceTask("g1", "x")).put(sceneTask("s1", 15)).put(wrongToken)).toString());

      JSONObject reply = uplink(-29);
      assertEquals(0, reply.getInt("ret"));
      StringBuilder rets = new StringBuilder();
      for (int i = 0; i < reply.getJSONArray("taskList").length(); i++) {
         JSONObject task = reply.getJSONArray("taskList").getJSONObject(i);
         rets.append(task.getString("taskId")).append(':').append(task.getInt("ret")).append(' ');
      }
      // The reply lists each task in the order sent with its result: 0 for the two accepted, 35
      // for the token mismatch, and only accepted tasks are stored.
      assertEquals("g1:0 s1:0 g2:35 ", rets.toString());
      assertNotNull(WiseTaskRouter.getTaskById("g1"));
      assertNotNull(WiseTaskRouter.getTaskById("s1"));
      assertNull(WiseTaskRouter.getTaskById("g2"));
      // Storing accepted tasks also arms the AWARENESS_DELAY alarm, checked here with request code
      // 0.
      assertTrue(AlarmScheduler.isAlarmSet(ctx, "com.huawei.push.action.AWARENESS_DELAY", 0));
   }

   @Test
   public void taskQueryGoesOutAfterRegisterOnceADay() throws Exception {
      AppContext.getInstance().setQueryTrsSuccessTime(System.currentTimeMillis());
      // The key PKG + "/00" is the same form processPackageChange is given later.
      WiseTaskManager.addQueryPackage(PKG + "/00");
      connect();

      JSONObject query = uplink(-32);
      assertEquals(TOKEN, query.getJSONArray("pkgList").getJSONObject(0).getString("pushToken"));
      server.sendCommand(new JSONObject().put("cmdid", -31).put("ret", 0).toString());
      // Calendar follows the default zone set in setUp, so today is the local day of month.
      int today = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
      waitFor(() -> AwarenessPrefs.getInstance().getLastQueryTaskDay() == today);
      // No second query that day: it would have dropped the queried package from the map.
      WiseTaskManager.sendQueryRequest();
      assertEquals("1", AwarenessPrefs.getInstance().getQueryTaskMap().get(PKG + "/00"));
   }

   @Test
   public void delayAlarmHandsPendingTasksToTheHost() throws Exception {
      // serverSends needs no connection, so this test never calls connect.
      serverSends(-30, new JSONObject().put("taskList", new JSONArray().put(geofenceTask("g1", "x")).put(sceneTask("s1", 15))));
      fire("com.huawei.push.action.AWARENESS_DELAY");

      assertTrue(host.hasTask("g1"));
      assertTrue(host.hasTask("s1"));
      assertTrue(WiseTaskRouter.getPendingTasks().isEmpty());
   }

   @Test
   public void weatherQueryRunsOnceADayAndShowsMatchingTasks() throws Exception {
      // s1 asks for -5..15 °C, s2 for -5..30 °C; the forecast is -2..20 °C.
      serverSends(-30, new JSONObject().put("taskList", new JSONArray().put(sceneTask("s1", 15)).put(sceneTask("s2", 30))));
      host.setWeather(-2, 20, "3");

      fire("com.huawei.action.push.intent.QUERY_TASK");
      // The second fire on the same day adds no show and no report: exactly one s2:33 and one
      // shown message.
      fire("com.huawei.action.push.intent.QUERY_TASK");

      assertEquals(1, shown.size());
      assertEquals(1, reports.stream().filter("s2:33"::equals).count());
      assertFalse(reports.contains("s1:33"));
   }

   @Test
   public void geofenceHitShowsTheMessageWithTheFenceNameWithinItsFrequency() throws Exception {
      serverSends(-30, new JSONObject().put("taskList", new JSONArray().put(geofenceTask("g1", "Welcome to {$GeoFenceName}"))));
      // The "$1" in the fence name must come through literally in the shown text, which the
      // assertions below check.
      host.addFence("b1", "The $1 Store");
      fire("com.huawei.push.action.AWARENESS_DELAY");

      host.enterFence("g1", "b1");
      // Geofence results run on AsyncSeqThread, so the trigger is polled for rather than read at
      // once.
      waitFor(() -> WiseTaskRouter.getTrigger("g1", "b1") != null);
      assertEquals("The $1 Store", WiseTaskRouter.getTrigger("g1", "b1").getBarrierName());
      assertEquals(1, shown.size());
      assertTrue(shown.get(0).contains("Welcome to The $1 Store"));
      // Frequency 1 a day: the second hit is reported but not shown.
      host.enterFence("g1", "b1");
      drain();
      assertEquals(2, reports.stream().filter("g1:33"::equals).count());
      assertEquals(1, shown.size());

      // A task whose fence the host cannot register is dropped and reported as 31.
      host.setRegistrationRetCode(5);
      serverSends(-30, new JSONObject().put("taskList", new JSONArray().put(geofenceTask("g2", "x"))));
      fire("com.huawei.push.action.AWARENESS_DELAY");
      assertTrue(reports.contains("g2:31"));
      assertNull(WiseTaskRouter.getTaskById("g2"));
   }

   @Test
   public void sceneTriggerShowsTheTaskMessageOnce() throws Exception {
      serverSends(-30, new JSONObject().put("taskList", new JSONArray().put(sceneTask("s1", 15))));
      fire("com.huawei.push.action.AWARENESS_DELAY");

      host.sceneOccurs("s1");
      // Two occurrences, one allowed show a day: one shown message, two s1:33 reports.
      host.sceneOccurs("s1");
      idle();
      assertEquals(1, shown.size());
      assertEquals(2, reports.stream().filter("s1:33"::equals).count());
   }

   @Test
   public void pollingExpiresTasksAndPackageRemovalDeletesThem() throws Exception {
      // expiredUnixTime is in seconds; 60 seconds in the past makes s1 expire on the next poll
      // while g1 stays valid for a day.
      JSONObject expired = sceneTask("s1", 15).put("expiredUnixTime", System.currentTimeMillis() / 1000 - 60);
      expired.getJSONObject("triggerParam").put("showPolicy", 1);
      serverSends(-30, new JSONObject().put("taskList", new JSONArray().put(expired).put(geofenceTask("g1", "x"))));
      fire("com.huawei.push.action.AWARENESS_DELAY");
      assertTrue(host.hasTask("g1"));

      fire("com.huawei.push.action.POLLING");
      // Shown at expiry because it never triggered (showPolicy 1), and reported as expired.
      assertEquals(1, shown.size());
      assertTrue(reports.contains("s1:34"));
      // The expired task stays in the router, marked with operation type 1, rather than being
      // removed.
      assertEquals(1, WiseTaskRouter.getTaskById("s1").getOperType());

      // The change code "38" is the event reported for each of the package's tasks, here g1:38.
      WiseTaskManager.processPackageChange(PKG + "/00", "38");
      idle();
      assertTrue(reports.contains("g1:38"));
      // Removal reaches the host only when the next delay alarm hands the change over.
      fire("com.huawei.push.action.AWARENESS_DELAY");
      assertFalse(host.hasTask("g1"));
      assertNull(WiseTaskRouter.getTaskById("g1"));
   }

   @Test
   public void alarmsCancelledWithTheFeatureOffAreArmedOnceItIsOn() throws Exception {
      // setUp's start ran with the feature off, which cancelled QUERY_TASK and POLLING; the service
      // starts again with it on.
      PushService.getInstance().onDestroy();
      Robolectric.buildService(PushService.class).create();
      waitFor(() -> TestHost.alarm("com.huawei.action.push.intent.QUERY_TASK") != null
         && TestHost.alarm("com.huawei.push.action.POLLING") != null);
   }

   // A geofence task (type 0), shown as an NC notification, at most once a day.
   private JSONObject geofenceTask(String taskId, String text) throws Exception {
      JSONObject triggerParam = new JSONObject().put("fenceGroupId", "group-1")
         .put("frequency", new JSONObject().put("days", 1).put("times", 1));
      return task(taskId, 0, triggerParam, text);
   }

   // A scene task (type 1): location scene "1" plus a temperature range "6" of -5..maxTempC °C.
   private JSONObject sceneTask(String taskId, int maxTempC) throws Exception {
      JSONObject scene = new JSONObject().put("1", new JSONObject().put("poi", "home"))
         .put("6", new JSONObject().put("min", -5).put("max", maxTempC));
      JSONObject triggerParam = new JSONObject().put("preExpired", 0).put("showPolicy", 0).put("scene", scene)
         .put("frequency", new JSONObject().put("days", 1).put("times", 1));
      return task(taskId, 1, triggerParam, "Take a coat");
   }

   private JSONObject task(String taskId, int taskType, JSONObject triggerParam, String text) throws Exception {
      JSONObject msgContent = new JSONObject().put("dispPkgName", PKG)
         .put("psContent", new JSONObject().put("cmd", "app").put("param", new JSONObject().put("appPackageName", PKG))
            .put("title", "Example").put("content", text));
      // Expiry is one day ahead, in seconds, so these tasks stay valid during each test unless a
      // test overrides it.
      return new JSONObject().put("changeType", 0).put("taskId", taskId).put("pkgName", PKG).put("userId", 0)
         .put("pushToken", TOKEN).put("taskType", taskType).put("devAppId", "10001").put("msgType", 1)
         .put("haStorageId", 1).put("agcStorageId", "CN").put("expiredUnixTime", System.currentTimeMillis() / 1000 + 86400)
         .put("msg", new JSONObject().put("msgContent", msgContent)).put("triggerParam", triggerParam);
   }

   // Connected to the push-server stand-in and registered.
   private void connect() throws Exception {
      server = new PushServerStandIn(1).start();
      PushConfig.getInstance().put("serverIps", server.getServerIps());
      PushConfig.getInstance().put("serverPublicKey", server.getPublicKey());
      PushConfig.getInstance().put("keyVersion", server.getKeyVersion());
      // Robolectric starts as a device still in its first-run setup, so the device is marked
      // provisioned before connecting.
      Settings.Global.putInt(ctx.getContentResolver(), Settings.Global.DEVICE_PROVISIONED, 1);
      ServiceManager.getInstance().initialize();
      ServiceManager.getInstance().connectPushServer(null);
      waitFor(() -> PushConnection.getInstance().isConnectionNormal());
   }

   // The first uplink 0x42 of the given sub-command that the server got.
   private JSONObject uplink(int cmdId) throws Exception {
      // A one-element array lets the lambda hand the matching frame out to the caller.
      JSONObject[] found = new JSONObject[1];
      waitFor(() -> {
         for (PushServerStandIn.Frame frame : server.getFrames()) {
            try {
               // 0x42 is command 66, the uplink command; frames that do not decode as JSON abort
               // the wait.
               if (frame.cmd == 0x42 && frame.json().optInt("cmdid") == cmdId) {
                  found[0] = frame.json();
                  return true;
               }
            } catch (Exception e) {
               throw new IllegalStateException(e);
            }
         }
         return false;
      });
      return found[0];
   }

   // A server command 0x43 as the socket thread hands it on: decoded, then to its registered handler.
   private void serverSends(int cmdId, JSONObject payload) throws Exception {
      byte[] json = payload.put("cmdid", cmdId).toString().getBytes(StandardCharsets.UTF_8);
      PacketBuffer frame = new PacketBuffer(json.length + 3);
      // Frame layout: byte 0 is 2, bytes 1 and 2 hold the JSON length big-endian, then the JSON; a
      // 300-byte payload gives 0x01, 0x2C.
      frame.getBuffer()[0] = 2;
      frame.getBuffer()[1] = (byte) (json.length >> 8);
      frame.getBuffer()[2] = (byte) json.length;
      System.arraycopy(json, 0, frame.getBuffer(), 3, json.length);
      // 67 is 0x43, the server command type; this skips the socket but keeps the decoding and
      // handler lookup.
      BaseMsg msg = CommandFactory.createCommand((byte) 67, frame);
      PushCommandRegistry.getHandler(msg).handle(ctx, msg);
      idle();
   }

   private void fire(String action) {
      Intent intent = new Intent(action);
      // The intent goes straight to its processor instead of through AlarmManager, then the main
      // looper runs the work it posted.
      ProcessorFactory.createProcessor(intent).process(ctx, intent);
      idle();
   }

   private void install(String pkg, int versionCode, String... permissions) {
      PackageInfo info = new PackageInfo();
      info.packageName = pkg;
      info.versionCode = versionCode;
      info.requestedPermissions = permissions;
      // One flag per requested permission, each set to granted.
      info.requestedPermissionsFlags = new int[permissions.length];
      java.util.Arrays.fill(info.requestedPermissionsFlags, PackageInfo.REQUESTED_PERMISSION_GRANTED);
      shadowOf(ctx.getPackageManager()).installPackage(info);
   }

   // Under Robolectric the notification service's binder answers every call with false, so every
   // app's notifications would read as switched off; on a phone they are on unless the user turns
   // them off.
   private static void enableAppNotifications() {
      INotificationManager service = (INotificationManager) Proxy.newProxyInstance(AwarenessTest.class.getClassLoader(),
         new Class<?>[] {INotificationManager.class}, (proxy, method, args) -> {
            Class<?> type = method.getReturnType();
            if (method.getName().equals("areNotificationsEnabledForPackage")) {
               return true;
            }
            // Every other call returns its type's default (false, 0, 0L or null), as the stock
            // binder would.
            return type == boolean.class ? Boolean.FALSE : type == int.class ? 0 : type == long.class ? 0L : null;
         });
      ShadowServiceManager.addBinderService(Context.NOTIFICATION_SERVICE, INotificationManager.class, service);
      // NotificationManager caches its binder in the static sService; clearing it makes the next
      // call look up this proxy.
      ReflectionHelpers.setStaticField(NotificationManager.class, "sService", null);
   }

   private static void idle() {
      shadowOf(Looper.getMainLooper()).idle();
   }

   // The service's start work and geofence results run on AsyncSeqThread: waits until it has run
   // what it has queued, then runs the main looper.
   private static void drain() throws InterruptedException {
      CountDownLatch drained = new CountDownLatch(1);
      // If the post is refused, nothing is awaited and only the main looper is run.
      if (AsyncSeqThread.postDelayed(drained::countDown, 0)) {
         // The two-second limit turns a stuck AsyncSeqThread into a failed assertion instead of a
         // hang.
         assertTrue(drained.await(2, TimeUnit.SECONDS));
      }
      idle();
   }

   private static void waitFor(BooleanSupplier condition) throws InterruptedException {
      // 250 tries with a 20 ms sleep each allow at least five seconds before the test fails.
      for (int i = 0; i < 250; i++) {
         drain();
         if (condition.getAsBoolean()) {
            return;
         }
         Thread.sleep(20);
      }
      fail("timed out");
   }
}
