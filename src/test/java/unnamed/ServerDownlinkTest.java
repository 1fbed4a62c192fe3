package unnamed;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.os.Process;
import android.service.notification.StatusBarNotification;

import com.huawei.android.pushagent.PushService;
import com.huawei.android.pushagent.model.listener.PushNotificationListener;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.List;

import unnamed.stub.PushServerStandIn;

/** Push messages of each type from the push server, over the service's own connection, and their acks. */
@RunWith(RobolectricTestRunner.class)
public class ServerDownlinkTest {
   private static final String APP = "com.example.app";
   private static final String NC = "com.huawei.android.pushagent";
   private static final String TOKEN = "0123456789abcdef0123456789abcdef01";
   private static final String CLICK = "{\"msgContent\":{\"notifyId\":77,\"psContent\":{\"cmd\":\"app\",\"param\":{\"appPackageName\":\"" + APP + "\"}}}}";

   private PushServerStandIn server;

   private int push(String msgIdHex, int control, String payload) throws Exception {
      return TestHost.push(server, msgIdHex, TOKEN, control, payload);
   }

   private static String data(int msgType, String body) throws Exception {
      return new JSONObject().put("pkgName", APP).put("userId", 0).put("msgType", msgType).put("msg", new JSONObject(body)).toString();
   }

   @Test
   public void eachTypeReachesItsHandlerAndIsAcked() throws Exception {
      server = new PushServerStandIn(1).start();
      TestHost.startConnected(server, APP, TOKEN);
      TestHost.allowNotifications();
      PushUtils.setUserUnlockedState(1);

      // Data messages go to the app, once; notifications to nc, which shows them.
      assertEquals(0, push("1a01", 0x02, data(0, "{\"k\":\"v\"}")));
      assertEquals(23, push("1a01", 0x02, data(0, "{\"k\":\"v\"}")));
      List<Intent> received = TestHost.broadcasts("com.huawei.android.push.intent.RECEIVE");
      assertEquals(1, received.size());
      assertEquals(APP, received.get(0).getPackage());
      assertEquals("{\"k\":\"v\"}", new String(received.get(0).getByteArrayExtra("msg_data"), StandardCharsets.UTF_8));
      // Without a service, a msgContent that is no object leaves the whole message as the data.
      assertEquals(0, push("1a08", 0x02, data(3, "{\"msgContent\":\"text\"}")));
      received = TestHost.broadcasts("com.huawei.android.push.intent.RECEIVE");
      assertEquals("{\"msgContent\":\"text\"}", new String(received.get(1).getByteArrayExtra("msg_data"), StandardCharsets.UTF_8));
      assertEquals(0, push("1a02", 0x02, data(1, CLICK)));
      assertEquals(0, push("1a03", 0x02, data(2, CLICK)));
      List<Intent> shown = TestHost.broadcasts("com.huawei.intent.action.PUSH");
      assertEquals(NC, shown.get(1).getPackage());
      assertEquals("1a03", shown.get(1).getStringExtra("selfshow_msgid"));
      // A phone without service forms or live notifications answers 31; a payload that is no JSON -110.
      assertEquals(31, push("1a04", 0x02, data(4, "{\"formData\":\"{}\"}")));
      assertEquals(31, push("1a05", 0x02, data(5, "{\"activityId\":1,\"operation\":1}")));
      assertEquals(-110, push("1a06", 0x02, "not json"));

      // nc shows notification 77; the system connects the listener; a revoke removes it.
      PushNotificationListener listener = PushNotificationListener.getInstance(PushService.getAppContext());
      shadowOf(listener).addActiveNotification(new StatusBarNotification(APP, NC, 77, null, Process.myUid(), 0,
            new Notification(), Process.myUserHandle(), null, System.currentTimeMillis()));
      listener.onListenerConnected();
      assertEquals(0, push("1a07", 0x06, new JSONObject().put("pkgName", APP).put("userId", 0).put("revokeNotifyId", 77).toString()));
      assertEquals(0, listener.getActiveNotifications().length);

      // The server's answer to the statistics upload flushes the counted token applies into them.
      TokenApplyStats.countTokenApply("10001");
      server.sendCommand("{\"cmdid\":-9,\"result\":0}");
      TestHost.waitFor(() -> DbUtils.countRecords("ReportMessage", "eventId = ?", new String[] {"61"}) == 1);
      server.close();
   }
}
