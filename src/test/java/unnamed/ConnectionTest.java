package unnamed;

import com.huawei.android.pushagent.database.dao.SenderInfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;

import com.huawei.android.pushagent.PushService;
import com.huawei.android.pushagent.core.aidl.DataBuffer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.TimeZone;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import unnamed.stub.HttpsStandIn;
import unnamed.stub.PushServerStandIn;
import unnamed.stub.PushServerStandIn.Frame;
import unnamed.stub.TokenServerStandIn;

/**
 * The push connection against the push-server stand-in: intents go into the processors that
 * ProcessorFactory picks, as PushService hands them over, and alarms are fired by handing their
 * intents over the same way.
 */
@RunWith(RobolectricTestRunner.class)
public class ConnectionTest {
   private static final String HEARTBEAT = "com.huawei.push.alarm.HEARTBEAT";
   private static final String RSP_TIMEOUT = "com.huawei.android.push.intent.HEARTBEAT_RSP_TIMEOUT";
   private static final String CONNECT = "com.huawei.action.CONNECT_PUSHSRV";
   private static final String RESPONSE_FAIL = "com.huawei.android.push.intent.RESPONSE_FAIL";

   private PushService service;
   private Context context;
   private PushServerStandIn server;

   @Before
   public void setUp() throws Exception {
      service = TestHost.start();
      context = PushService.getAppContext();
      server = new PushServerStandIn(1).start();
      // What the configuration server hands over.
      PushConfig.getInstance().put("serverIps", server.getServerIps());
      PushConfig.getInstance().put("serverPublicKey", server.getPublicKey());
      PushConfig.getInstance().put("keyVersion", server.getKeyVersion());
      Settings.Global.putInt(context.getContentResolver(), Settings.Global.DEVICE_PROVISIONED, 1);
      // An app holds a token: without one the program keeps no connection.
      SenderInfo sender = new SenderInfo();
      sender.setPackageName("com.example.app");
      sender.setSubjectId("");
      sender.setToken("token-of-com.example.app");
      DbUtils.insert(sender);
      // As PushInitReceiver does at every start.
      ServiceManager.getInstance().initialize();
   }

   @After
   public void tearDown() throws Exception {
      ConnectManager.getInstance().resetWithCode(270);
      server.close();
   }


   private Frame frame(int cmd, int connection) throws InterruptedException {
      Frame[] found = new Frame[1];
      TestHost.waitFor(() -> {
         try {
            found[0] = server.awaitFrame(cmd, connection, 0);
         } catch (InterruptedException e) {
            throw new IllegalStateException(e);
         }
         return found[0] != null;
      });
      return found[0];
   }

   /** The device's uplink 0x42 with the given cmdid on connection n or later. */
   private JSONObject uplink(int cmdid, int connection) throws Exception {
      JSONObject[] found = new JSONObject[1];
      TestHost.waitFor(() -> server.getFrames().stream().filter(f -> f.cmd == 0x42 && f.connection >= connection).anyMatch(f -> {
         try {
            found[0] = f.json();
            return found[0].getInt("cmdid") == cmdid;
         } catch (Exception e) {
            return false;
         }
      }));
      return found[0];
   }



   private void fire(String action) {
      Intent intent = TestHost.alarm(action);
      assertNotNull(action + " armed", intent);
      TestHost.handOver(intent);
   }

   /** The default network comes up, as the system tells the registered callback. */
   private void networkAvailable() {
      NetworkStateMonitor.getInstance().registerNetworkCallbacks();
      TestHost.networkAvailable();
   }

   @Test
   public void connectsRegistersAndStartsTheHeartbeat() throws Exception {
      ServiceManager.getInstance().connectPushServer(null);

      Frame register = frame(0x40, 1);
      assertEquals(PushUtils.getDeviceId(context), register.deviceId());
      JSONObject payload = register.json();
      assertEquals(TimeZone.getDefault().getID(), payload.getString("zoneId"));
      assertEquals(Integer.toHexString(514), payload.getString("feature"));
      TestHost.waitFor(() -> PushConnection.getInstance().isConnectionNormal());
      // RegisterResultHandler started the heartbeat: one now, the next on the alarm.
      frame(0x46, 1);
      TestHost.waitFor(() -> TestHost.alarm(HEARTBEAT) != null);

      // A second request while connected makes no second connection.
      ServiceManager.getInstance().connectPushServer(null);
      Thread.sleep(200);
      assertEquals(1, server.getConnectionCount());
   }

   @Test
   public void aProxyThatSendsNoReplyFailsTheConnectAtTheConnectTimeout() throws Exception {
      // The proxy takes the connection but never answers the tunnel request.
      try (ServerSocket proxy = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
         PushConfig.getInstance().put("proxyAllowed", true);
         PushConfig.getInstance().put("connectTimeout", 1);
         System.setProperty("http.proxyHost", "127.0.0.1");
         System.setProperty("http.proxyPort", String.valueOf(proxy.getLocalPort()));
         try {
            assertFalse(CompletableFuture.supplyAsync(() -> PushSocketThread.getInstance()
                  .connectSync("127.0.0.1", server.getPort(), true)).get(10, TimeUnit.SECONDS));
         } finally {
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
         }
      }
   }

   @Test
   public void aStartWithoutTokenConnectsOnlyWhenAnAppAsksForOne() throws Exception {
      // No app holds a token when the system starts the service again and the network comes up.
      DbUtils.deleteTable("SenderInfo");
      service.onDestroy();
      service = Robolectric.buildService(PushService.class).create().get();
      networkAvailable();
      TestHost.awaitServiceThread();
      Thread.sleep(300);
      assertEquals(0, server.getConnectionCount());

      TestHost.installApp("com.example.app");
      new RegisterTokenReceiver().process(context, new Intent().putExtra("pkg_name", "com.example.app").putExtra("userid", "0"));
      TestHost.connected(server, 1);
   }

   @Test
   public void aConnectWithoutConfigurationQueriesItFirstAndGoesOnWithTheAnswer() throws Exception {
      // A new device: no configuration, no app token, and the configuration server down at first.
      PushConfig.getInstance().clearAll();
      DbUtils.deleteTable("SenderInfo");
      HttpsStandIn https = HttpsStandIn.start();
      https.pushServerPort = server.getPort();
      https.pushServerPublicKey = server.getPublicKey();
      https.pushServerKeyVersion = server.getKeyVersion();
      https.trsAvailable = false;
      TokenServerStandIn tokenServer = TokenServerStandIn.start();
      TestHost.installApp("com.example.first");
      TestHost.installApp("com.example.other");
      networkAvailable();
      int queries = https.trsQueries.get();
      new RegisterTokenReceiver().process(context, new Intent().putExtra("pkg_name", "com.example.first").putExtra("userid", "0"));
      TestHost.waitFor(() -> https.trsQueries.get() > queries && !PushConnection.getInstance().hasConnection());
      assertEquals(0, server.getConnectionCount());

      // The next request queries again, connects with the answer and registers; both apps get tokens.
      https.trsAvailable = true;
      Bundle body = BinderTest.bundle("packageName", "com.example.other", "aaid", "aaid-1");
      BinderTest.Client client = BinderTest.send(service.onBind(new Intent()), "com.example.other",
            BinderTest.uriOf(GetTokenHandler.class), body);
      DataBuffer reply = client.replies.poll(10, TimeUnit.SECONDS);
      assertEquals("com.example.other/0/", tokenServer.ownerOf(reply.body.getString("token")));
      TestHost.connected(server, 1);
      TestHost.waitFor(() -> TestHost.broadcasts("com.huawei.android.push.intent.REGISTRATION").size() == 1);
      byte[] token = TestHost.broadcasts("com.huawei.android.push.intent.REGISTRATION").get(0).getByteArrayExtra("device_token");
      assertEquals("com.example.first/0/", tokenServer.ownerOf(new String(token, StandardCharsets.UTF_8)));
   }

   private static long reconnectTrigger() {
      Intent armed = TestHost.alarm(CONNECT);
      return armed == null ? 0L : armed.getLongExtra("expectTriggerTime", 0L);
   }

   /** The delay of the reconnect that the program arms after the action. */
   private long reconnectDelayAfter(ThrowingRunnable action) throws Throwable {
      long previous = reconnectTrigger();
      long start = System.currentTimeMillis();
      action.run();
      long[] armed = new long[1];
      TestHost.waitFor(() -> (armed[0] = reconnectTrigger()) != previous && armed[0] != 0L);
      return armed[0] - start;
   }

   @Test
   public void refusedKeyExchangesWaitLongerEachTimeUntilTheServerTakesARegister() throws Throwable {
      // A key version the server does not hold: it refuses the key exchange. The network comes up.
      PushConfig.getInstance().put("keyVersion", server.getKeyVersion() + 1);
      assertEquals(5000, reconnectDelayAfter(this::networkAvailable), 1000);
      assertEquals(30000, reconnectDelayAfter(() -> fire(CONNECT)), 1000);
      assertEquals(60000, reconnectDelayAfter(() -> fire(CONNECT)), 1000);

      PushConfig.getInstance().put("keyVersion", server.getKeyVersion());
      fire(CONNECT);
      TestHost.connected(server, 1);
      assertEquals(5000, reconnectDelayAfter(server::closeConnection), 1000);
   }

   /** An ACL event of a Bluetooth peer of this major class, as the system broadcasts it. */
   private void acl(String action, String address, int majorClass) {
      BluetoothDevice peer = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
      shadowOf(peer).setBluetoothClass(ReflectionHelpers.callConstructor(BluetoothClass.class,
            ReflectionHelpers.ClassParameter.from(int.class, majorClass)));
      context.sendBroadcast(new Intent(action).putExtra(BluetoothDevice.EXTRA_DEVICE, peer));
   }

   @Test
   public void aWatchLinkedToAPhoneDropsItsConnectionUntilTheLinkEnds() throws Exception {
      shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_WATCH, true);
      ServiceManager.getInstance().connectPushServer(null);
      TestHost.connected(server, 1);
      String phone = "00:11:22:33:44:55";

      // A headset changes nothing; a phone takes over the network: the connection is reset (263).
      acl(BluetoothDevice.ACTION_ACL_CONNECTED, "00:11:22:33:44:66", BluetoothClass.Device.Major.AUDIO_VIDEO);
      Thread.sleep(300);
      shadowOf(Looper.getMainLooper()).idle();
      assertTrue(PushConnection.getInstance().isConnected());
      acl(BluetoothDevice.ACTION_ACL_CONNECTED, phone, BluetoothClass.Device.Major.PHONE);
      TestHost.waitFor(() -> rows("83") == 1 && !PushConnection.getInstance().isConnected());

      // Once the phone's link is gone, the next start of the service connects again.
      acl(BluetoothDevice.ACTION_ACL_DISCONNECTED, phone, BluetoothClass.Device.Major.PHONE);
      TestHost.waitFor(() -> !WatchConnectionMonitor.getInstance().isBluetoothConnected());
      service.onDestroy();
      service = Robolectric.buildService(PushService.class).create().get();
      TestHost.connected(server, 2);
   }

   @Test
   public void heartbeatIsAnsweredAndItsTimeoutReconnects() throws Exception {
      networkAvailable();
      ServiceManager.getInstance().connectPushServer(null);
      TestHost.connected(server, 1);

      fire(HEARTBEAT);
      TestHost.waitFor(() -> server.getFrames().stream().filter(f -> f.cmd == 0x46).count() == 2);
      // The reply 0x47 cancels the response timeout; the next heartbeat is armed.
      TestHost.waitFor(() -> TestHost.alarm(RSP_TIMEOUT) == null);
      assertNotNull(TestHost.alarm(HEARTBEAT));

      // No reply in time: the connection is dropped and made again.
      Intent timeout = new Intent(RSP_TIMEOUT).putExtra("isSendHeartOffSet", false);
      TestHost.handOver(timeout);
      TestHost.connected(server, 2);
   }

   @Test
   public void aHeartbeatCommandFromTheServerIsCounted() throws Exception {
      ServiceManager.getInstance().connectPushServer(null);
      TestHost.connected(server, 1);

      server.sendHeartbeatCommand();
      TestHost.waitFor(() -> DbUtils.countRecords("ReportMessage", "eventId = ?", new String[] {"96"}) == 1);
      // Not a failed message (event 17).
      assertEquals(0L, DbUtils.countRecords("ReportMessage", "eventId = ?", new String[] {"17"}));
   }

   @Test
   public void aClosedConnectionIsMadeAgainButAResetIsNot() throws Exception {
      networkAvailable();
      ServiceManager.getInstance().connectPushServer(null);
      TestHost.connected(server, 1);

      server.closeConnection();
      TestHost.waitFor(() -> TestHost.alarm(CONNECT) != null);
      assertTrue(PushConnection.getInstance().hasReconnectTask());
      fire(CONNECT);
      TestHost.connected(server, 2);
      assertNull(TestHost.alarm(CONNECT));

      // Closed on purpose: nothing is armed, and a connect request makes it again.
      ConnectManager.getInstance().resetWithCode(262);
      TestHost.waitFor(() -> !PushConnection.getInstance().isConnected());
      Thread.sleep(300);
      shadowOf(Looper.getMainLooper()).idle();
      assertNull(TestHost.alarm(CONNECT));
      assertNull(TestHost.alarm(HEARTBEAT));
      ServiceManager.getInstance().connectPushServer(null);
      TestHost.connected(server, 3);
   }

   private long detects() {
      return server.getFrames().stream().filter(f -> f.cmd == 0x48).count();
   }

   @Test
   public void aNewNetworkConnectsAndACheckDetectsTheChannel() throws Exception {
      networkAvailable();
      // NET_CHANGED reached ConnectionRetryProcessor, which connected.
      TestHost.connected(server, 1);

      // PhoneStateMonitor may already have detected once, when the call state came in idle.
      Thread.sleep(200);
      long before = detects();
      ConnectManager.getInstance().checkConnection(context, null, true);
      TestHost.waitFor(() -> detects() == before + 1);
      assertEquals(3, server.getFrames().stream().filter(f -> f.cmd == 0x48).findFirst().get().data.length);
      // Not aggressive, and a frame came in under a minute ago: no second detect.
      ConnectManager.getInstance().checkConnection(context, null, false);
      Thread.sleep(200);
      assertEquals(before + 1, detects());
   }

   @Test
   public void clientInfoCommandIsAnswered() throws Exception {
      ServiceManager.getInstance().connectPushServer(null);
      TestHost.connected(server, 1);

      server.sendCommand("{\"cmdid\":-12,\"type\":2}");
      JSONObject info = uplink(-11, 1);
      assertEquals(-11, info.getInt("cmdid"));
      JSONObject device = new JSONObject(info.getString("info"));
      assertEquals(PushUtils.getDeviceId(context), device.getString("device_id"));
      assertEquals(DeviceIdStore.getInstance().getDeviceIdType(), device.getInt("device_id_type"));

      // An unknown type sends nothing.
      server.sendCommand("{\"cmdid\":-12,\"type\":7}");
      server.sendCommand("{\"cmdid\":-12,\"type\":0}");
      TestHost.waitFor(() -> server.getFrames().stream().filter(f -> f.cmd == 0x42).count() == 2);
      String joined = server.getFrames().stream().filter(f -> f.cmd == 0x42).skip(1).findFirst().get().json().getString("info");
      // The device id store's entries, then the configuration's, then the device configuration's.
      JSONObject ids = new JSONObject(joined.substring(0, joined.indexOf('#')));
      assertEquals(DeviceIdStore.getInstance().getEncryptedDeviceId(), ids.optString("deviceId"));
      assertTrue(joined.contains("\"serverPublicKey\":" + JSONObject.quote(server.getPublicKey())));
      assertTrue(joined.endsWith("#{}"));
   }

   /** The statistics uploads (uplink -10) the server has received. */
   private long uploads() {
      return server.getFrames().stream().filter(f -> {
         try {
            return f.cmd == 0x42 && f.json().getInt("cmdid") == -10;
         } catch (Exception e) {
            return false;
         }
      }).count();
   }

   private static long rows(String eventId) {
      return DbUtils.countRecords("ReportMessage", "eventId = ?", new String[] {eventId});
   }

   @Test
   public void waitingStatisticsGoUpAtTheChannelCheckAndScreenOn() throws Exception {
      StatisticsReporter.reportEvent(74);
      // The connection is down: the channel check's upload sends nothing and the row stays.
      TestHost.handOver(new Intent("com.huawei.action.push.intent.CHECK_CHANNEL_CYCLE"));
      TestHost.awaitServiceThread();
      assertEquals(1L, rows("74"));

      networkAvailable();
      TestHost.connected(server, 1);
      TestHost.handOver(new Intent("com.huawei.action.push.intent.CHECK_CHANNEL_CYCLE"));
      TestHost.waitFor(() -> uploads() == 1 && rows("74") == 0);
      // The server's answer (-9) cancels the upload's response timeout.
      TestHost.waitFor(() -> TestHost.alarm(RESPONSE_FAIL) == null);

      StatisticsReporter.reportEvent(82);
      context.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
      TestHost.waitFor(() -> uploads() == 2 && rows("82") == 0);
   }

   @Test
   public void pushSwitchedOffStopsTheServiceAfterAShutdownReport() throws Exception {
      ServiceManager.getInstance().connectPushServer(null);
      TestHost.connected(server, 1);

      TvPowerHandler.postShutdownReport((byte) 1);
      Frame close = frame(0x56, 1);
      assertEquals(4, close.data.length);
      assertEquals(1, close.data[3]);

      Intent policy = new Intent().putExtra("packagename", "com.huawei.android.pushagent").putExtra("switch", 0);
      new NetworkPolicyReceiver().process(context, policy);
      TestHost.waitFor(() -> shadowOf(service).isStoppedBySelf());
      assertFalse(PushConnection.getInstance().isConnected());
      assertNull(TestHost.alarm(CONNECT));
   }
}
