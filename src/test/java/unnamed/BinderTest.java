package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.provider.Settings;
import android.util.SparseArray;

import com.huawei.android.pushagent.PushService;
import com.huawei.android.pushagent.core.aidl.DataBuffer;
import com.huawei.android.pushagent.core.support.entity.EnableConsentReq;
import com.huawei.android.pushagent.core.support.entity.GetVersionReq;
import com.huawei.android.pushagent.database.dao.UpStreamMessage;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import unnamed.stub.HttpsStandIn;
import unnamed.stub.PushServerStandIn;
import unnamed.stub.TokenServerStandIn;
import unnamed.stub.TopicServerStandIn;

/**
 * Acts as a client app of the service's binder: requests go in as DataBuffers through binder
 * transactions, replies come back through the client's AidlCallback. The real uri strings are
 * unknown, so the handlers are reached under test uris added to RequestRegistry.
 */
@RunWith(RobolectricTestRunner.class)
public class BinderTest {
   static final String PKG = "com.example.app";

   private PushServerStandIn pushServer;

   private IBinder service;

   private Context ctx;

   private ShadowApplication shadowApp;

   private TokenServerStandIn tokenServer;

   @Before
   public void setUp() throws Exception {
      // A client app binds to the service and gets its binder.
      service = TestHost.start().onBind(new Intent());
      ctx = PushService.getAppContext();
      shadowApp = shadowOf((Application) ctx);
      Settings.Global.putInt(ctx.getContentResolver(), "device_provisioned", 1);
      TestHost.installApp(PKG);
      // The region and push server the configuration server gave; that server is down, so the
      // device stays offline until a test starts one.
      int downPort = closedPort();
      PushConfig config = PushConfig.getInstance();
      config.put("countryCode", "DE");
      config.put("serverIps", "[{\"ipv4\":\"127.0.0.1\",\"ipv4Port\":" + downPort + ",\"ipv6\":\"\",\"ipv6Port\":-1}]");
      config.put("trsUrl", HttpsStandIn.start().routeFor("DE"));
      tokenServer = TokenServerStandIn.start();
   }

   /** A port of this machine that nothing listens on. */
   private static int closedPort() throws IOException {
      try (ServerSocket socket = new ServerSocket(0)) {
         return socket.getLocalPort();
      }
   }

   @After
   public void tearDown() throws Exception {
      // The next test starts without the connection this one may have opened.
      ConnectManager.getInstance().resetWithCode(270);
      if (pushServer != null) {
         pushServer.close();
         pushServer = null;
      }
   }

   /** Starts a push server and connects to it, as after the configuration server named it. */
   void connect() throws Exception {
      pushServer = new PushServerStandIn(1).start();
      PushConfig config = PushConfig.getInstance();
      config.put("serverIps", pushServer.getServerIps());
      config.put("serverPublicKey", pushServer.getPublicKey());
      config.put("keyVersion", pushServer.getKeyVersion());
      ServiceManager.getInstance().restart(PKG);
      await(() -> PushConnection.getInstance().isConnectionNormal());
   }

   /** The client's callback: keeps the replies the service delivers. */
   static class Client extends AidlCallback.Stub {
      final BlockingQueue<DataBuffer> replies = new LinkedBlockingQueue<>();

      @Override
      public void deliver(DataBuffer dataBuffer) {
         replies.add(dataBuffer);
      }

      @Override
      public IBinder asBinder() {
         return this;
      }
   }

   /** A handler that fails, as one would on a bad request. */
   public static class FailingHandler extends RequestHandler<GetVersionReq> {
      @Override
      protected void onRequest(GetVersionReq request) {
         throw new IllegalStateException("broken");
      }
   }

   @SuppressWarnings("unchecked")
   static String uriOf(Class<?> handlerClass) throws Exception {
      Field field = RequestRegistry.class.getDeclaredField("handlers");
      field.setAccessible(true);
      String uri = "test:" + handlerClass.getSimpleName();
      ((SparseArray<Class<?>>) field.get(null)).put(uri.hashCode(), handlerClass);
      return uri;
   }

   /** Sends one asyncCall as the app pkg; the returned callback gets the reply. */
   static Client send(IBinder binder, String pkg, String uri, Bundle body) throws Exception {
      DataBuffer request = new DataBuffer(uri, 1);
      request.header = new Bundle();
      request.header.putString("packageName", pkg);
      request.header.putString("transactionId", "tx-1");
      request.body = body;
      Client client = new Client();
      Parcel data = Parcel.obtain();
      data.writeInterfaceToken(BinderStub.DESCRIPTOR);
      data.writeTypedObject(request, 0);
      data.writeStrongBinder(client);
      binder.transact(BinderStub.TRANSACTION_ASYNC_CALL, data, null, IBinder.FLAG_ONEWAY);
      data.recycle();
      return client;
   }

   /** Sends one asyncCall and returns the reply the callback got. */
   DataBuffer call(String uri, Bundle body) throws Exception {
      return send(service, PKG, uri, body).replies.poll(10, TimeUnit.SECONDS);
   }

   /** The reply body of a handler reached through the binder. */
   Bundle reply(Class<?> handlerClass, Bundle body) throws Exception {
      DataBuffer reply = call(uriOf(handlerClass), body);
      assertEquals(0, reply.header.getInt("statusCode"));
      return reply.body;
   }

   int retCode(Class<?> handlerClass, Bundle body) throws Exception {
      return reply(handlerClass, body).getInt("retCode");
   }

   /** A new token for the app, from the token server through the get-token request. */
   String token() throws Exception {
      String token = reply(GetTokenHandler.class, bundle("packageName", PKG, "aaid", "aaid-1")).getString("token");
      assertEquals(PKG + "/0/", tokenServer.ownerOf(token));
      return token;
   }

   /** The next MESSAGING_EVENT intent the service started in the app. */
   Intent nextEvent() throws Exception {
      Intent[] event = new Intent[1];
      await(() -> {
         for (Intent intent = shadowApp.getNextStartedService(); intent != null; intent = shadowApp.getNextStartedService()) {
            if ("com.huawei.push.action.MESSAGING_EVENT".equals(intent.getAction())) {
               event[0] = intent;
               return true;
            }
         }
         return false;
      });
      assertEquals(PKG, event[0].getPackage());
      return event[0];
   }

   /**
    * The JSON of the upstream message (0x42) with this id that the push server got on connection
    * number from or later.
    */
   JSONObject upstream(String msgId, int from) throws Exception {
      JSONObject[] found = new JSONObject[1];
      await(() -> {
         for (PushServerStandIn.Frame frame : pushServer.getFrames()) {
            try {
               if (frame.cmd == 0x42 && frame.connection >= from && msgId.equals(frame.json().optString("msgId"))) {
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

   static void await(BooleanSupplier condition) throws InterruptedException {
      boolean met = condition.getAsBoolean();
      for (int i = 0; i < 200 && !met; i++) {
         shadowOf(Looper.getMainLooper()).idle();
         Thread.sleep(50);
         met = condition.getAsBoolean();
      }
      assertTrue(met);
   }

   static Bundle bundle(Object... keyValues) {
      Bundle bundle = new Bundle();
      for (int i = 0; i < keyValues.length; i += 2) {
         Object value = keyValues[i + 1];
         if (value instanceof Integer) {
            bundle.putInt((String) keyValues[i], (Integer) value);
         } else if (value instanceof Boolean) {
            bundle.putBoolean((String) keyValues[i], (Boolean) value);
         } else {
            bundle.putString((String) keyValues[i], (String) value);
         }
      }
      return bundle;
   }

   @Test
   public void clientAppGetsEachReplyThroughItsCallback() throws Exception {
      DataBuffer reply = call("no such request", new Bundle());
      assertEquals(807135002, reply.header.getInt("statusCode"));
      assertEquals("no such request", reply.uri);
      assertNull(reply.body);

      assertEquals(807135001, call(uriOf(FailingHandler.class), new Bundle()).header.getInt("statusCode"));

      assertEquals(110123300, reply(GetVersionHandler.class, new Bundle()).getInt("pushCoreVersionCode"));
   }

   @Test
   public void checkNotificationAnswersInTheSameTransaction() throws Exception {
      Parcel data = Parcel.obtain();
      Parcel answer = Parcel.obtain();
      data.writeInterfaceToken(BinderStub.DESCRIPTOR);
      data.writeTypedObject(bundle("type", 1), 0);
      service.transact(BinderStub.TRANSACTION_CHECK_NOTIFICATION, data, answer, 0);
      answer.readException();
      Bundle result = answer.readTypedObject(Bundle.CREATOR);
      assertEquals("pkg is empty", result.getString("message"));
      data.recycle();
      answer.recycle();
   }

   @Test
   public void tokensAreGivenFromTheServerThenFromTheStoreAndDeleted() throws Exception {
      assertEquals(807135000, retCode(GetTokenHandler.class, bundle("packageName", PKG)));
      int applies = tokenServer.applyRequests.get();
      String token = token();
      assertEquals(token, token());
      assertEquals(applies + 1, tokenServer.applyRequests.get());

      assertEquals(807135000, retCode(DeleteTokenHandler.class, new Bundle()));
      assertEquals(0, retCode(DeleteTokenHandler.class, bundle("pkgName", PKG)));
      assertEquals("", TokenManager.getToken(PKG, 0, null));
   }

   @Test
   public void topicsAreSubscribedAtTheTopicServerWithTheAppsToken() throws Exception {
      TopicServerStandIn topicServer = TopicServerStandIn.start();
      Bundle sub = bundle("packageName", PKG, "operation", "Sub", "topic", "news");
      assertEquals(807135000, retCode(SubscribeRequestHandler.class, bundle("packageName", PKG, "operation", "Sub")));
      assertEquals(800000000, retCode(SubscribeRequestHandler.class, sub));

      token();
      assertEquals(0, retCode(SubscribeRequestHandler.class, sub));
      assertTrue(topicServer.topicsOf(PKG).contains("news"));
      assertEquals(0, retCode(SubscribeRequestHandler.class, bundle("packageName", PKG, "operation", "UnSub", "topic", "news")));
      assertFalse(topicServer.topicsOf(PKG).contains("news"));

      // Without the region's configuration the request is refused while it is fetched.
      PushConfig.getInstance().put("countryCode", "");
      long before = System.currentTimeMillis();
      assertEquals(800000003, retCode(SubscribeRequestHandler.class, sub));
      await(() -> AppContext.getInstance().getLastQueryTrsSuccessTime() >= before);
   }

   @Test
   public void upstreamMessagesAreCheckedCachedOfflineAndSentOnline() throws Exception {
      Bundle message = bundle("packageName", PKG, "msgId", "m1", "data", "hello", "ttl", 600, "sendMode", 1);
      assertEquals(800000000, retCode(UpStreamRequestHandler.class, message));
      assertEquals(800000000, nextEvent().getIntExtra("error", 0));
      token();
      assertEquals(800300001, retCode(UpStreamRequestHandler.class, bundle("packageName", PKG, "msgId", "m0")));
      assertEquals("send_error", nextEvent().getStringExtra("message_type"));
      // Over 1024 Base64 characters.
      assertEquals(800300000, retCode(UpStreamRequestHandler.class, bundle("packageName", PKG, "msgId", "m0", "data", new String(new char[800]).replace('\0', 'x'))));
      assertEquals(800300000, nextEvent().getIntExtra("error", 0));

      // Offline: the request is refused, the message cached and the app told so.
      assertEquals(800000003, retCode(UpStreamRequestHandler.class, message));
      Intent cached = nextEvent();
      assertEquals("m1", cached.getStringExtra("message_id"));
      assertEquals(800300009, cached.getIntExtra("error", 0));
      UpStreamMessage row = DbUtils.queryAll(UpStreamMessage.class).get(0);
      assertEquals("hello", row.getData());
      assertEquals("tx-1", row.getTransId());

      // Online: the cached message goes out once the device charges, a new one at once; both as
      // command 0x42 to the push server, whose answers reach the app.
      connect();
      shadowOf((BatteryManager) ctx.getSystemService(Context.BATTERY_SERVICE)).setIsCharging(true);
      CacheResender.resendCacheIfNeeded(ctx);
      JSONObject resent = upstream("m1", 1);
      assertEquals(-16, resent.getInt("cmdid"));
      assertEquals("aGVsbG8=", resent.getString("data").trim());
      assertEquals("tx-1", resent.getString("transactionId"));
      pushServer.sendCommand(new JSONObject().put("cmdid", -15).put("pkg", PKG).put("msgId", "m1").put("userId", "0")
         .put("transactionId", "tx-1").put("ret", 0).toString());
      Intent result = nextEvent();
      assertEquals("sent_message", result.getStringExtra("message_type"));
      assertEquals("m1", result.getStringExtra("message_id"));
      await(() -> DbUtils.countRecords("UpStreamMessage", null, null) == 0);

      message.putString("msgId", "m2");
      message.putString("to", "group-a");
      assertEquals(0, retCode(UpStreamRequestHandler.class, message));
      JSONObject sent = upstream("m2", 1);
      assertEquals(-14, sent.getInt("cmdid"));
      assertEquals("group-a", sent.getString("groupKey"));
      assertEquals("aGVsbG8=", sent.getString("data").trim());
      pushServer.sendCommand(new JSONObject().put("cmdid", -8).put("pkg", PKG).put("msgId", "m2").put("userId", "0")
         .put("transactionId", "tx-1").put("status", 3).toString());
      Intent delivery = nextEvent();
      assertEquals("delivery", delivery.getStringExtra("message_type"));
      assertEquals(800300010, delivery.getIntExtra("error", 0));

      // The flow limit: over the configured count in one period.
      PushConfig.getInstance().put("upStreamFlowLimit", 1);
      assertEquals(800300011, retCode(UpStreamRequestHandler.class, message));
   }

   @Test
   public void anUnansweredUpstreamIsCachedAndResentAsTheAppsTextAfterTheReconnect() throws Exception {
      String token = token();
      // The phone-state listener is set up before the first connection, as an earlier connection
      // would have: the channel detect of its first call state would race the upstream messages.
      PhoneStateMonitor.startMonitor();
      shadowOf(Looper.getMainLooper()).idle();
      connect();
      TestHost.connected(pushServer, 1);
      // Send mode 0: the server gets the message and never answers; the answer's timeout fails the
      // message to the app, resets the connection and connects again.
      assertEquals(0, retCode(UpStreamRequestHandler.class, bundle("packageName", PKG, "msgId", "t0", "data", "hello-t0", "ttl", 600)));
      upstream("t0", 1);
      TestHost.handOver(TestHost.alarm("com.huawei.android.push.intent.RESPONSE_FAIL"));
      Intent failed = nextEvent();
      assertEquals("send_error", failed.getStringExtra("message_type"));
      assertEquals(800000003, failed.getIntExtra("error", 0));

      // Send mode 1: the timeout caches it, and a downlink while charging resends it on the next
      // connection, with the app's text encoded once.
      TestHost.connected(pushServer, 2);
      assertEquals(0, retCode(UpStreamRequestHandler.class, bundle("packageName", PKG, "msgId", "t1", "data", "hello-t1", "ttl", 600, "sendMode", 1)));
      assertEquals("aGVsbG8tdDE=", upstream("t1", 2).getString("data").trim());
      TestHost.handOver(TestHost.alarm("com.huawei.android.push.intent.RESPONSE_FAIL"));
      TestHost.connected(pushServer, 3);
      shadowOf((BatteryManager) ctx.getSystemService(Context.BATTERY_SERVICE)).setIsCharging(true);
      TestHost.push(pushServer, "1b01", token, 0x02, new JSONObject().put("pkgName", PKG).put("userId", 0).put("msgType", 0).put("msg", new JSONObject().put("k", "v")).toString());
      assertEquals("aGVsbG8tdDE=", upstream("t1", 3).getString("data").trim());
   }

   @Test
   public void settingRequestsReachTheirStores() throws Exception {
      assertEquals(807135000, retCode(EnableNotifyHandler.class, bundle("enable", false)));
      assertEquals(0, retCode(EnableNotifyHandler.class, bundle("packageName", PKG, "enable", false)));
      // The store holds true for an app whose notifications are off.
      assertTrue(AppSwitchManager.getInstance().isPackageSwitchOn(PKG, 0));

      assertEquals(0, retCode(EnableConsentHandler.class, bundle("packageName", PKG, "enable", true)));
      await(() -> ConsentManager.isEnabled(PKG, 0));
      // The consent intent of the system: one app, or operation 1 for all.
      new ConsentProcessor().process(ctx, new Intent().putExtra("packageName", PKG).putExtra("enable", false).putExtra("userId", 0));
      assertFalse(ConsentManager.isEnabled(PKG, 0));
      ConsentManager.update(new EnableConsentReq(PKG, 0, true));
      new ConsentProcessor().process(ctx, new Intent().putExtra("operation", 1));
      assertFalse(ConsentManager.isEnabled(PKG, 0));

      PushConfig.getInstance().put("ctrlTime", 30);
      Bundle channels = reply(EnableNotificationHandler.class, bundle("pkgName", PKG, "operation", 0));
      assertEquals(30, channels.getInt("ctrlTime"));

      // Profiles: at most 10 of type 2 per app, subject and user, also without a subject.
      Bundle profile = bundle("operation", 0, "type", 2, "pkgName", PKG, "userId", "0");
      assertEquals(807135000, retCode(ProfileRequestHandler.class, profile));
      for (int i = 0; i < 10; i++) {
         profile.putString("profileId", "p" + i);
         assertEquals(0, retCode(ProfileRequestHandler.class, profile));
      }
      profile.putString("profileId", "p10");
      assertEquals(800400000, retCode(ProfileRequestHandler.class, profile));
      assertEquals(10L, DbUtils.countRecords("Profile", null, null));

      // The awareness host's requests carry intents; each is handed on and acknowledged.
      Bundle operResult = new Bundle();
      operResult.putParcelable("operResultIntent", new Intent().putExtra("BARRIER_INFO", "[]"));
      assertEquals(0, retCode(OperResultHandler.class, operResult));
      Bundle trigger = new Bundle();
      trigger.putParcelable("triggerIntent", new Intent().putExtra("taskId", "t1").putExtra("packageName", PKG));
      assertEquals(0, retCode(AwarenessTriggerHandler.class, trigger));
      assertEquals(0, retCode(LbsRequestHandler.class, bundle("msgType", 9)));
   }

   @Test
   public void aConfigurationOfAnotherRegionBacksTheTokensUpAppliesNewOnesAndReconnects() throws Exception {
      connect();
      HttpsStandIn https = HttpsStandIn.start();
      https.pushServerPort = pushServer.getPort();
      https.pushServerPublicKey = pushServer.getPublicKey();
      https.pushServerKeyVersion = pushServer.getKeyVersion();
      RegionQueryHelper.getInstance().query("", 0);
      await(() -> "5".equals(PushConfig.getInstance().getBelongId()));
      String token = token();

      // The device is now in another region, whose configuration names belong id 7.
      RuntimeEnvironment.setQualifiers("+ru-rRU");
      RegionQueryHelper.getInstance().query("", 0);
      await(() -> {
         String applied = TokenManager.getToken(PKG, 0, null);
         return !applied.isEmpty() && !token.equals(applied);
      });
      assertEquals(PKG + "/0/", tokenServer.ownerOf(TokenManager.getToken(PKG, 0, null)));
      assertEquals(token, TokenManager.getTokenBackup(PKG, 0, null));
      assertFalse(PushConnection.getInstance().isConnectionNormal());
      Bundle info = reply(GetPushInfoHandler.class, bundle("queryType", 0));
      assertEquals("7", info.getString("currentBelongId"));
      assertEquals("5", info.getString("lastBelongId"));
   }

   @Test
   public void natInfoIsTheHeartbeatRecordOfTheNetwork() throws Exception {
      token();
      connect();
      // The default network comes up; its first heartbeat is answered.
      TestHost.networkAvailable();
      TestHost.handOver(TestHost.alarm("com.huawei.push.alarm.HEARTBEAT"));
      String answered = "{\"heartbeatInterval\":300000,\"answered\":true}";
      await(() -> pushServer.getFrames().stream().filter(f -> f.cmd == 0x46).count() == 2);
      await(() -> TestHost.alarm("com.huawei.android.push.intent.HEARTBEAT_RSP_TIMEOUT") == null);
      assertEquals(answered, reply(GetPushInfoHandler.class, bundle("queryType", 0)).getString("networkNatInfo"));

      // The server goes away: the next heartbeat is never answered.
      pushServer.close();
      TestHost.handOver(new Intent("com.huawei.android.push.intent.HEARTBEAT_RSP_TIMEOUT"));
      String unanswered = answered.replace("true", "false");
      assertEquals(unanswered, reply(GetPushInfoHandler.class, bundle("queryType", 0)).getString("networkNatInfo"));
      new HeartbeatDetectReceiver().process(ctx, new Intent());
      assertEquals(List.of(unanswered), TestHost.broadcasts("com.huawei.android.push.intent.REPLY_NAT").get(0).getStringArrayListExtra("netInfo"));
   }

   @Test
   public void pushInfoQueriesAnswerByType() throws Exception {
      assertEquals(2, reply(GetPushInfoHandler.class, bundle("queryType", 3, "appPkgName", "com.example.absent")).getInt("queryTokenResult"));
      assertEquals(1, reply(GetPushInfoHandler.class, bundle("queryType", 3, "appPkgName", PKG)).getInt("queryTokenResult"));
      String token = token();
      Bundle tokens = reply(GetPushInfoHandler.class, bundle("queryType", 3, "appPkgName", PKG));
      assertEquals(0, tokens.getInt("queryTokenResult"));
      assertEquals("\n" + token, tokens.getString("tokens"));

      EventReporter.recordEvent(3, "connect");
      await(() -> DbUtils.countRecords("PushEvents", null, null) > 0);
      String event = reply(GetPushInfoHandler.class, bundle("queryType", 1)).getStringArrayList("pushEvents").get(0);
      assertTrue(event, event.endsWith("#3|connect"));

      assertEquals(0, reply(GetPushInfoHandler.class, bundle("queryType", 2)).getInt("checkPushNetWorkResult"));
      // With the configuration server down the check says why it failed.
      PushConfig.getInstance().put("trsUrl", "https://127.0.0.1:" + closedPort());
      Bundle check = reply(GetPushInfoHandler.class, bundle("queryType", 2));
      assertEquals(-1, check.getInt("checkPushNetWorkResult"));
      assertTrue(check.getString("checkPushNetWorkExceptionInfo"), check.getString("checkPushNetWorkExceptionInfo").startsWith("ConnectException:"));
   }

   @Test
   public void theReportedReconnectDelayCountsFromTheLastConnect() throws Exception {
      token();
      long before = System.currentTimeMillis();
      connect();
      // The default network is up (its change handled while connected); the server drops the
      // connection, and a reconnect is armed.
      TestHost.networkAvailable();
      TestHost.awaitServiceThread();
      pushServer.closeConnection();
      await(() -> PushConnection.getInstance().hasReconnectTask());
      long delay = reply(GetPushInfoHandler.class, bundle("queryType", 0)).getLong("nextReconnectInterval");
      long since = System.currentTimeMillis() - before;
      assertTrue(String.valueOf(delay), delay >= 300000L - since && delay <= 300000L);
   }
}
