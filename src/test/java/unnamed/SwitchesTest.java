package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.Process;
import android.os.UserHandle;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;

import com.huawei.android.pushagent.PushService;
import com.huawei.android.pushagent.database.dao.SenderInfo;
import com.huawei.android.pushagent.model.listener.PushNotificationListener;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;


import unnamed.stub.PushServerStandIn;

/**
 * Notification switches, system events, the listener and power features: the system's broadcasts
 * go to the receivers PushService registers, factory actions into the processors ProcessorFactory
 * picks, and results are read from rows, stores, alarms and the push-server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class SwitchesTest {
   private static final String APP = "com.example.app";
   private static final String SWITCH_CHANGED = "com.huawei.push.intent.NC_SWITCH_CHANGED";
   private static final String SWITCH_TIMEOUT = "com.huawei.push.intent.NC_SWITCH_RSP_TIMEOUT";

   private Context context;
   private PushServerStandIn server;

   @Before
   public void setUp() throws Exception {
      // Bit 0 (push base): the block-state actions are registered and switch changes are cached.
      Settings.Global.putInt(RuntimeEnvironment.getApplication().getContentResolver(), "notification.push.feature.enabled", 1);
      TestHost.start();
      context = PushService.getAppContext();
   }

   @After
   public void tearDown() throws Exception {
      if (server != null) {
         ConnectManager.getInstance().resetWithCode(270);
         server.close();
      }
   }




   private void broadcast(Intent intent) {
      context.sendBroadcast(intent);
      shadowOf(Looper.getMainLooper()).idle();
   }

   private void addSender(int userId) {
      SenderInfo sender = new SenderInfo();
      sender.setPackageName(APP);
      sender.setSubjectId("");
      sender.setUserId(userId);
      sender.setToken("token-" + userId);
      DbUtils.insert(sender);
   }

   private long switchRows() {
      return DbUtils.countRecords("NotificationSwitch", "packageName = ?", new String[] {APP});
   }

   /** A closed channel opened again is reported to the server, which confirms it. */
   @Test
   public void aReopenedChannelIsReportedAndConfirmed() throws Exception {
      server = new PushServerStandIn(1).start();
      PushConfig.getInstance().put("serverIps", server.getServerIps());
      PushConfig.getInstance().put("serverPublicKey", server.getPublicKey());
      PushConfig.getInstance().put("keyVersion", server.getKeyVersion());
      PushConfig.getInstance().put("featureFlags", 4);
      Settings.Global.putInt(context.getContentResolver(), Settings.Global.DEVICE_PROVISIONED, 1);
      addSender(0);

      // The display check found the app's normal channel blocked (bit 2 of 15 cleared).
      SwitchCacheManager.getInstance().saveChannelClosed(APP, 0, 0);
      assertEquals(1L, switchRows());
      // The user unblocks the app, then its channel: the system's broadcasts, with the firmware's
      // appPackageName extra.
      broadcast(new Intent(NotificationManager.ACTION_APP_BLOCK_STATE_CHANGED).putExtra("appPackageName", APP)
         .putExtra(NotificationManager.EXTRA_BLOCKED_STATE, false));
      String channel = "com.huawei.android.pushagent" + RandomIdUtils.getChannelRandomId(APP, 0);
      broadcast(new Intent(NotificationManager.ACTION_NOTIFICATION_CHANNEL_BLOCK_STATE_CHANGED)
         .putExtra("appPackageName", APP).putExtra(NotificationManager.EXTRA_NOTIFICATION_CHANNEL_ID, channel)
         .putExtra(NotificationManager.EXTRA_BLOCKED_STATE, false));
      Intent report = TestHost.alarm(SWITCH_CHANGED);
      assertNotNull(report);

      // Connected before the alarm fires (a downlink may already run the pending report).
      ServiceManager.getInstance().initialize();
      ServiceManager.getInstance().connectPushServer(null);
      TestHost.waitFor(() -> PushConnection.getInstance().isConnectionNormal());
      TestHost.handOver(report);
      JSONObject[] sent = new JSONObject[1];
      TestHost.waitFor(() -> server.getFrames().stream().filter(f -> f.cmd == 0x42).anyMatch(f -> {
         try {
            sent[0] = f.json();
            return sent[0].getInt("cmdid") == -4;
         } catch (Exception e) {
            return false;
         }
      }));
      JSONArray data = sent[0].getJSONArray("data");
      assertEquals(1, data.length());
      assertEquals("token-0", data.getJSONObject(0).getString("token"));
      assertEquals(15, data.getJSONObject(0).getInt("status"));
      assertNotNull(TestHost.alarm(SWITCH_TIMEOUT));

      // The server's 0x43 sub -3 confirms: the timeout is cancelled and the all-open row deleted.
      server.sendCommand("{\"cmdid\":-3,\"result\":0}");
      TestHost.waitFor(() -> TestHost.alarm(SWITCH_TIMEOUT) == null && switchRows() == 0L);
   }

   /** Charging state and a removed user's tokens, from the system's broadcasts. */
   @Test
   public void powerAndUserBroadcastsReachTheProgram() throws Exception {
      broadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
      assertTrue(ChargeState.isCharging(context));
      broadcast(new Intent(Intent.ACTION_POWER_DISCONNECTED));
      assertFalse(ChargeState.isCharging(context));

      addSender(10);
      broadcast(new Intent("android.intent.action.USER_REMOVED").putExtra("android.intent.extra.user_handle", 10));
      assertEquals(0L, DbUtils.countRecords("SenderInfo", "userId = ?", new String[] {"10"}));
   }

   /** A removed package loses its switch rows, control row and in-app switch; cleared data its in-app switch. */
   @Test
   public void removedOrClearedPackagesLoseTheirSwitches() {
      SwitchCacheManager.getInstance().saveChannelClosed(APP, 0, 1);
      NotificationCtrlManager.insertPkgCtrl(APP);
      SwitchCacheManager.getInstance().saveAppSwitch(APP, 0, false);
      assertTrue(AppSwitchManager.getInstance().isPackageSwitchOn(APP, 0));

      TestHost.handOver(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:" + APP)).putExtra(Intent.EXTRA_UID, 10123));
      assertEquals(0L, switchRows());
      assertNull(NotificationCtrlManager.queryNotificationCtrl(APP));
      assertFalse(AppSwitchManager.getInstance().isPackageSwitchOn(APP, 0));

      SwitchCacheManager.getInstance().saveAppSwitch(APP, 0, false);
      TestHost.handOver(new Intent(Intent.ACTION_PACKAGE_DATA_CLEARED, Uri.parse("package:" + APP)).putExtra(Intent.EXTRA_UID, 10123));
      assertFalse(AppSwitchManager.getInstance().isPackageSwitchOn(APP, 0));
   }

   /** A live notification posted is recorded, removed it is forgotten. */
   @Test
   public void listenerTracksLiveNotifications() {
      Notification notification = new Notification.Builder(context, "c").setOngoing(true).build();
      notification.extras.putInt("notification.live.type", 1);
      notification.extras.putString("notification.live.event", "DELIVERY");
      notification.extras.putInt("notification.live.operation", 0);
      notification.extras.putInt("notification.live.version", 3);
      StatusBarNotification sbn = new StatusBarNotification(APP, APP, 7, null, Process.myUid(), 0, 0, notification,
         UserHandle.getUserHandleForUid(0), System.currentTimeMillis());
      PushNotificationListener listener = PushNotificationListener.getInstance(context);

      listener.onNotificationPosted(sbn);
      assertEquals(1L, DbUtils.countRecords("LiveInfo", "pkgName = ?", new String[] {APP}));
      listener.onNotificationRemoved(sbn, null, 2);
      assertEquals(0L, DbUtils.countRecords("LiveInfo", "pkgName = ?", new String[] {APP}));
   }

   /** checkNotification answers defaults until the NC app's config arrives, then by the config. */
   @Test
   public void checkNotificationFollowsTheNcAppConfig() {
      Bundle query = new Bundle();
      query.putString("pkgName", APP);
      query.putInt("type", 1);
      query.putString("category", "msg");
      Bundle reply = NotificationRightChecker.queryNotificationChannel(query);
      assertEquals(0, reply.getInt("code"));
      assertEquals(1, reply.getBundle("data").getInt("channelType"));
      assertNotNull(NotificationCtrlManager.queryNotificationCtrl(APP));

      // The NC app answers: "msg" (bit 0) is a service category for this app, without limit.
      // Its action string is not in the program; the factory key only names NcResponseReceiver.
      new NcResponseReceiver().process(context, new Intent().putExtra("notify_info_type", 4)
         .putExtra("appConfig", "[{\"pkgName\":\"" + APP + "\",\"freqCtrlNum\":-1,\"category\":1}]"));
      reply = NotificationRightChecker.queryNotificationChannel(query);
      assertEquals(0, reply.getInt("code"));
      assertEquals(3, reply.getBundle("data").getInt("channelType"));
   }

   /** The power service is bound at the start; a request waits for its connection. */
   @Test
   public void powerKitIsBoundAndARequestWaitsForTheConnection() {
      PowerKitClient client = PowerKitClient.getInstance();
      // The bind goes to the PowerGenie component when the action resolves to no single service.
      Intent bind = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
      assertEquals("com.hihonor.powergenie/com.hihonor.android.powerkit.PowerKitService", bind.getComponent().flattenToString());
      // The connection arrives on the main thread, so a request made there before it runs times out.
      assertFalse(client.applyResource("push", 1000L));
   }
}
