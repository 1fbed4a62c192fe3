package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Process;
import android.os.SystemProperties;
import android.service.notification.StatusBarNotification;

import com.huawei.android.pushagent.PushService;
import com.huawei.android.pushagent.model.listener.PushNotificationListener;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import unnamed.stub.PushServerStandIn;

/**
 * Push messages over the service's own connection on a device that has the firmware's features
 * (set by system property, as the firmware sets them) and a recent nc: forms, live notifications,
 * sticky and campaign messages, the messaging-service start and the cache of a locked user. A class
 * of its own: the program keeps the OS brand and the form visibility it first finds for the process.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceFeaturesTest {
   private static final String APP = "com.example.app";
   private static final String NC = "com.huawei.android.pushagent";
   /**
    * The token that startConnected registers for APP and that push() addresses every message to.
    */
   private static final String TOKEN = "0123456789abcdef0123456789abcdef01";
   private static final String PUSH = "com.huawei.intent.action.PUSH";
   private static final String LIVE_REPORT = "com.huawei.android.push.action.LIVE_REPORT_INFO";

   private PushServerStandIn server;

   private PushService service;

   @Before
   public void setUp() throws Exception {
      // Set before startConnected, so the service already sees these features when it first
      // starts.
      for (String feature : new String[] {"higher_version", "sticky", "live_notify"}) {
         SystemProperties.set("device.feature." + feature, "true");
      }
      SystemProperties.set("device.os_brand", "harmony");
      server = new PushServerStandIn(1).start();
      service = TestHost.startConnected(server, APP, TOKEN);
      TestHost.allowNotifications();
      // Starts unlocked; the messaging-service test switches this to 0 to reach the locked-user
      // path.
      PushUtils.setUserUnlockedState(1);
      PushConfig.getInstance().put("belongId", "1");
   }

   @After
   public void tearDown() throws Exception {
      ConnectManager.getInstance().resetWithCode(270);
      server.close();
   }

   /**
    * Sends the payload as message type 0x02 and returns the code the device answers with; tests
    * compare it with 0, -105, -100, 48, 28 or 51.
    */
   private int push(String msgIdHex, String payload) throws Exception {
      return TestHost.push(server, msgIdHex, TOKEN, 0x02, payload);
   }

   /**
    * msgType picks the kind of message in these tests: 4 for a form, 5 for a live notification, 2
    * for a notification that can carry a campaign, and 0 for a message handed to the app's
    * service.
    */
   private static String data(int msgType, JSONObject body) throws Exception {
      return new JSONObject().put("pkgName", APP).put("userId", 0).put("msgType", msgType).put("msg", body).toString();
   }

   /** A notification whose click opens the app, carrying this campaign. */
   private static JSONObject campaign(JSONObject campaignInfo) throws Exception {
      // The campaign info goes in as a JSON string inside data, and psContent's "app" command
      // names APP as the package whose click opens the app.
      String data = new JSONObject().put("_huawei_push_campaignInfo", campaignInfo).toString();
      return new JSONObject().put("msgContent", new JSONObject().put("notifyId", 77).put("data", data)
            .put("psContent", new JSONObject("{\"cmd\":\"app\",\"param\":{\"appPackageName\":\"" + APP + "\"}}")));
   }

   /**
    * Throws IndexOutOfBoundsException if the action was never broadcast, so call it only after a
    * push that broadcasts it.
    */
   private static Intent last(String action) {
      List<Intent> sent = TestHost.broadcasts(action);
      return sent.get(sent.size() - 1);
   }

   @Test
   public void formMessagesUpdateHeldFormsAndAnswerUnknownOnes() throws Exception {
      // Only whitelisted packages get form updates; form 5 is held visible and form 6 is held
      // hidden.
      PushConfig.getInstance().put("formBundleWhitelist", APP);
      FormManagerHelper.addForm(5, APP, FormState.VISIBLE);
      FormManagerHelper.addForm(6, APP, FormState.INVISIBLE);
      assertEquals(0, push("2a01", data(4, new JSONObject().put("formId", "5").put("formData", "{\"t\":21}"))));
      // The per-form results come up in a 0x45 frame whose result code is -64; the first entry's
      // result is 0 for form 5.
      JSONObject results = server.getFrames().stream().filter(frame -> frame.cmd == 0x45 && frame.resultCode() == -64)
            .findFirst().get().json();
      assertEquals(0, results.getJSONArray("results").getJSONObject(0).getInt("result"));
      // Form 9 is not held, so the message is answered with -105.
      assertEquals(-105, push("2a02", data(4, new JSONObject().put("formId", "9").put("formData", "{}"))));

      // A hidden form waits for nc; once the user shows it, the system tells the program, which tells nc.
      assertEquals(0, push("2a03", data(4, new JSONObject().put("formId", "6").put("formData", "{}"))));
      assertEquals("6#", last(PUSH).getStringExtra("invisibleForm"));
      // Adding form 6 again as visible is what makes the program send a broadcast with visibleForm
      // "6".
      FormManagerHelper.addForm(6, APP, FormState.VISIBLE);
      assertEquals("6", last(PUSH).getStringExtra("visibleForm"));
      assertEquals(4, last(PUSH).getIntExtra("notifyType", 0));
   }

   @Test
   public void aLiveMessageIsShownAndItsEventsReported() throws Exception {
      // nc shows the live notification of activity 31, version 1.
      Notification live = new Notification();
      // An ongoing notification posted by the nc package, carrying live type, event, operation and
      // version 1, so the program holds activity 31 with its "delivery" event.
      live.flags |= Notification.FLAG_ONGOING_EVENT;
      live.extras.putInt("notification.live.type", 1);
      live.extras.putString("notification.live.event", "delivery");
      live.extras.putInt("notification.live.operation", 0);
      live.extras.putInt("notification.live.version", 1);
      PushNotificationListener.getInstance(PushService.getAppContext()).onNotificationPosted(new StatusBarNotification(APP, NC,
            31, null, Process.myUid(), 0, live, Process.myUserHandle(), null, System.currentTimeMillis()));

      // Operation 1 at version 2 on activity 31 is answered 0 and broadcast with notifyType 5,
      // under the message's own id.
      assertEquals(0, push("2b01", data(5, new JSONObject().put("activityId", 31).put("operation", 1).put("version", 2))));
      assertEquals(5, last(PUSH).getIntExtra("notifyType", 0));
      assertEquals("2b01", last(PUSH).getStringExtra("selfshow_msgid"));
      // The same activity, operation and version a second time is answered with -100.
      assertEquals(-100, push("2b02", data(5, new JSONObject().put("activityId", 31).put("operation", 1).put("version", 2))));
      // The stored events went to nc after the first ack.
      assertTrue(last(LIVE_REPORT).getStringExtra("liveReportInfo").contains("delivery"));
   }

   @Test
   public void aStickyCampaignIsKeptAndAScreenOnCampaignHeldBack() throws Exception {
      JSONObject sticky = new JSONObject().put("campaignId", "c1").put("campaignType", 0).put("sticky", new JSONObject());
      // The sticky campaign is answered 0 and broadcast as notifyType 2, with the message id
      // inside notifyMsgInfo.
      assertEquals(0, push("2c01", data(2, campaign(sticky))));
      assertEquals(2, last(PUSH).getIntExtra("notifyType", 0));
      assertEquals("2c01", new JSONObject(last(PUSH).getStringExtra("notifyMsgInfo")).getString("selfshow_msgid"));

      JSONObject screenOn = new JSONObject().put("campaignId", "c2").put("campaignType", 0).put("displayMode", 3);
      // displayMode 3 makes the message answered with 48 and broadcast with sub_type 5 instead of
      // being shown.
      assertEquals(48, push("2c02", data(2, campaign(screenOn))));
      assertEquals(5, last(PUSH).getIntExtra("sub_type", 0));
   }

   @Test
   public void anAppWithAMessagingServiceIsStartedAndALockedUsersMessageWaits() throws Exception {
      Application app = (Application) PushService.getAppContext();
      ComponentName messaging = new ComponentName(APP, APP + ".PushService");
      // Gives APP a service that answers MESSAGING_EVENT, so a message with startFlag 1 can start
      // it.
      shadowOf(app.getPackageManager()).addServiceIfNotPresent(messaging);
      shadowOf(app.getPackageManager()).addIntentFilterForService(messaging, new IntentFilter("com.huawei.push.action.MESSAGING_EVENT"));
      JSONObject message = new JSONObject(data(0, new JSONObject().put("k", "v"))).put("startFlag", 1);
      // Answered 28, and the started service intent carries the message id.
      assertEquals(28, push("2d01", message.toString()));
      assertEquals("2d01", lastStarted(app).getStringExtra("message_id"));

      PushUtils.setUserUnlockedState(0);
      // With the user locked, the answer is 51 and the message is stored as one TransMessage row.
      assertEquals(51, push("2d02", message.toString()));
      assertEquals(1L, DbUtils.countRecords("TransMessage", null, null));
      app.sendBroadcast(new Intent("android.intent.action.USER_UNLOCKED"));
      TestHost.waitFor(PushUtils::isUserUnlocked);
      // The app, running again, asks for its token: its waiting message comes with the start.
      askForToken(service.onBind(new Intent()));
      // The token request makes the stored row go out with the next start, so the table empties
      // and the last started intent carries "2d02".
      TestHost.waitFor(() -> DbUtils.countRecords("TransMessage", null, null) == 0L);
      assertEquals("2d02", lastStarted(app).getStringExtra("message_id"));
   }

   /**
    * Throws IndexOutOfBoundsException if no service has been started yet.
    */
   private static Intent lastStarted(Application app) {
      List<Intent> started = shadowOf(app).getAllStartedServices();
      return started.get(started.size() - 1);
   }

   /**
    * Sends a GetTokenHandler request for APP through the service's binder; the reply is not read.
    */
   private static void askForToken(IBinder binder) throws Exception {
      Bundle body = new Bundle();
      body.putString("packageName", APP);
      body.putString("aaid", "aaid-1");
      BinderTest.send(binder, APP, BinderTest.uriOf(GetTokenHandler.class), body);
   }
}
