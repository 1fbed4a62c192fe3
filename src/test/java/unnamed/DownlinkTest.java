/*
 * Runs downlink handling without a network: tests build frame bodies by hand, decode them through
 * CommandFactory and run the handler PushCommandRegistry picks, or hand intents straight to
 * processors and receivers. Results are then read from database rows, recorded broadcasts, alarms
 * and stores. setUp registers APP with TOKEN, so messages addressed to APP have a target. Tests
 * that depend on the local time move the default time zone so that it is noon locally, and they
 * restore the zone in a finally block.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Process;
import android.service.notification.StatusBarNotification;

import com.huawei.android.pushagent.PushService;
import com.huawei.android.pushagent.database.dao.FormReceipt;
import com.huawei.android.pushagent.database.dao.HistoryMsgBean;
import com.huawei.android.pushagent.database.dao.Receipt;
import com.huawei.android.pushagent.model.listener.PushNotificationListener;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowApplication;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Downlink messages and commands as the push server sends them: frames decoded by CommandFactory
 * and handed to their PushCommandRegistry handler, as CmdReceivedProcessor does; intents handed to
 * the processor ProcessorFactory picks.
 */
@RunWith(RobolectricTestRunner.class)
public class DownlinkTest {
   private static final String APP = "com.example.app";
   private static final String NC = "com.huawei.android.pushagent";
   private static final String TOKEN = "0123456789abcdef0123456789abcdef01";
   /**
    * The notification body opens APP when clicked; its notifyId 77 is the id the revoke tests
    * name.
    */
   private static final String CLICK = "{\"msgContent\":{\"notifyId\":77,\"psContent\":{\"cmd\":\"app\",\"param\":{\"appPackageName\":\"" + APP + "\"}}}}";

   private Context ctx;
   /**
    * Records the services the code starts, so the cached-message test can read what was sent to
    * APP's service.
    */
   private ShadowApplication shadowApp;

   @Before
   public void setUp() throws Exception {
      // Must come first, because ctx is taken from PushService on the next line.
      TestHost.start();
      ctx = PushService.getAppContext();
      shadowApp = shadowOf((Application) ctx);
      // State 1 marks the user unlocked; the unlock test sets 0 and expects ScreenUnlockProcessor
      // to set it back.
      PushUtils.setUserUnlockedState(1);
      TestHost.allowNotifications();
      TestHost.installApp(APP);
      // Sender rows are keyed by package plus padded user id, the format PlatformTest checks.
      String key = PushUtils.appendUserId(APP, 0);
      SenderInfoDao.insertSenderInfo(key, "", "", "", "", false);
      // Stores TOKEN for APP; frame writes the same TOKEN into every 0x44 body, so pushed messages
      // match this sender.
      SenderInfoDao.updateToken(key, "", TOKEN, "");
   }

   /** Body of a frame after its command byte: 0x44 msgId, token, control, JSON; 0x43 control, JSON. */
   private static BaseMsg frame(int cmd, String msgIdHex, int control, JSONObject payload) throws Exception {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      // Only 0x44 push bodies carry a message id and a token; a 0x43 command body starts at the
      // control byte.
      if (cmd == 68) {
         byte[] id = BitUtil.hexToBytes(msgIdHex);
         byte[] token = TOKEN.getBytes(StandardCharsets.UTF_8);
         // The id length is one byte, so ids must stay under 256 bytes; "0b01" becomes a length of
         // 2 and two id bytes.
         out.write(id.length);
         out.write(id);
         // write(int) keeps only the low eight bits, so these two calls emit the length
         // big-endian: TOKEN's 34 bytes give 0x00 and then 0x22.
         out.write(token.length >> 8);
         out.write(token.length);
         out.write(token);
      }
      byte[] json = payload.toString().getBytes(StandardCharsets.UTF_8);
      // Bit 0x02 is always added to the caller's bits, so 0 is sent as 0x02 and the revoke's 0x04
      // as 0x06, the values ServerDownlinkTest pushes over a connection.
      out.write(control | 0x02);
      // Two length bytes limit the JSON to 65535 bytes.
      out.write(json.length >> 8);
      out.write(json.length);
      out.write(json);
      byte[] bytes = out.toByteArray();
      PacketBuffer buffer = new PacketBuffer(bytes.length);
      // The body is copied into the buffer's array from offset 0 before CommandFactory decodes it
      // by its command byte.
      System.arraycopy(bytes, 0, buffer.getBuffer(), 0, bytes.length);
      return CommandFactory.createCommand((byte) cmd, buffer);
   }

   private void receive(String msgIdHex, int control, JSONObject payload) throws Exception {
      BaseMsg msg = frame(68, msgIdHex, control, payload);
      // This is the path a received push frame takes: the registry picks the handler from the
      // decoded message, and the handler gets the app context.
      PushCommandRegistry.getHandler(msg).handle(ctx, msg);
   }

   private static JSONObject data(int msgType, String body) throws Exception {
      // body must be JSON object text, because it is parsed into a nested object. msgType picks
      // the branch that MsgTypeDispatcher takes.
      return new JSONObject().put("pkgName", APP).put("userId", 0).put("msgType", msgType).put("msg", new JSONObject(body));
   }

   /** The last control broadcast of this type to nc, or null. */
   private Intent control(int controlType) {
      Intent found = null;
      for (Intent intent : TestHost.broadcasts("com.huawei.android.push.intent.NC_CONTROL_INFO")) {
         // An intent without control_type reads as 0, so asking for type 0 would match it too.
         if (intent.getIntExtra("control_type", 0) == controlType) {
            // found is overwritten on each match, so the latest matching broadcast wins.
            found = intent;
         }
      }
      return found;
   }

   private static void waitFor(String table, long count) throws InterruptedException {
      // Polls up to 100 times, 20 ms apart (about two seconds), for rows that change after the
      // call returns. The final assert names the table and shows the count it actually found.
      for (int i = 0; i < 100 && DbUtils.countRecords(table, null, null) != count; i++) {
         Thread.sleep(20);
      }
      assertEquals(table, count, DbUtils.countRecords(table, null, null));
   }

   @Test
   public void dispatchAnswersMissingAppsUnknownTypesAndMissingClicks() throws Exception {
      // Result codes: unknown type 20, app not installed 2, no click action -110.
      PushMessage other = (PushMessage) frame(68, "0a03", 0, data(0, "{\"a\":1}").put("pkgName", "com.example.none"));
      // Hand-built frames are parsed before dispatchByMsgType is called on them directly.
      other.parsePayload();
      // The same message gets two answers: msgType 0 checks the package and gets 2, but the
      // unknown type 7 gets 20 even though the package is missing.
      assertEquals(2, MsgTypeDispatcher.dispatchByMsgType(ctx, 0, other).getResultCode());
      assertEquals(20, MsgTypeDispatcher.dispatchByMsgType(ctx, 7, other).getResultCode());
      // An empty msgContent has no notifyId and no psContent, so msgType 1 gets -110.
      PushMessage noClick = (PushMessage) frame(68, "0a04", 0, data(1, "{\"msgContent\":{}}"));
      noClick.parsePayload();
      assertEquals(-110, MsgTypeDispatcher.dispatchByMsgType(ctx, 1, noClick).getResultCode());
   }

   @Test
   public void aRevokeDropsTheWaitingZoneMessage() throws Exception {
      // A display time an hour ahead with maxDelay 600 parks the message in ZoneMessage, so nc
      // receives no PUSH broadcast yet.
      receive("0b01", 0, data(2, CLICK).put("displayTime", displayTime(3600000L)).put("maxDelay", 600));
      assertEquals(1L, DbUtils.countRecords("ZoneMessage", null, null));
      assertTrue(TestHost.broadcasts("com.huawei.intent.action.PUSH").isEmpty());

      // The revoke is sent with control 0x04. Its revokeNotifyId 77 matches CLICK's notifyId, so
      // the waiting row is deleted and the history row of 0b01 is marked as revoked.
      receive("0b02", 0x04, new JSONObject().put("pkgName", APP).put("userId", 0).put("revokeNotifyId", 77));
      assertEquals(0L, DbUtils.countRecords("ZoneMessage", null, null));
      HistoryMsgBean shown = DbUtils.queryOne(HistoryMsgBean.class, "mcMsgId = ?", new String[] {"0b01"});
      assertEquals(1, shown.getRevoked());
   }

   @Test
   public void zoneMessagesAreShownWhenDueAndDroppedWhenExpired() throws Exception {
      // Zone messages wait out the night (0-6 h local time): run in a zone where it is now noon.
      int utcHour = (int) (System.currentTimeMillis() / 3600000L % 24);
      TimeZone zone = TimeZone.getDefault();
      TimeZone.setDefault(TimeZone.getTimeZone(String.format(Locale.ENGLISH, "GMT%+d", 12 - utcHour)));
      try {
         showDueZoneMessages();
      } finally {
         // Restores the zone even after a failure, so later tests see the original default.
         TimeZone.setDefault(zone);
      }
   }

   private void showDueZoneMessages() throws Exception {
      // Both messages are due an hour from now, so both wait in ZoneMessage.
      receive("0c01", 0, data(0, "{\"k\":\"due\"}").put("displayTime", displayTime(3600000L)).put("maxDelay", 600));
      receive("0c02", 0, data(0, "{\"k\":\"late\"}").put("displayTime", displayTime(3600000L)).put("maxDelay", 600));
      assertEquals(2L, DbUtils.countRecords("ZoneMessage", null, null));
      assertTrue(TestHost.broadcasts("com.huawei.android.push.intent.RECEIVE").isEmpty());

      // Time passes: the first is now due, the second past its display time plus maxDelay.
      setDisplayTime("0c01", displayTime(-10000L));
      setDisplayTime("0c02", displayTime(-7200000L));
      Intent alarm = new Intent("com.huawei.push.intent.ZONE_MESSAGE");
      // The zone alarm's intent goes straight to the processor that ProcessorFactory picks for it.
      // That processor sends the due row to the app and drops the expired one, which leaves the
      // table empty.
      ProcessorFactory.createProcessor(alarm).process(ctx, alarm);
      List<Intent> received = TestHost.broadcasts("com.huawei.android.push.intent.RECEIVE");
      assertEquals(1, received.size());
      assertEquals("0c01", received.get(0).getStringExtra("msgIdStr"));
      assertEquals(0L, DbUtils.countRecords("ZoneMessage", null, null));
   }

   @Test
   public void aClockOrZoneChangeRearmsTheHeartbeatAndMovesTheZoneMessage() throws Exception {
      int utcHour = (int) (System.currentTimeMillis() / 3600000L % 24);
      TimeZone zone = TimeZone.getDefault();
      TimeZone.setDefault(TimeZone.getTimeZone(String.format(Locale.ENGLISH, "GMT%+d", 12 - utcHour)));
      try {
         // Reads the heartbeat alarm's current trigger time, before the clock changes.
         long heartbeat = triggerTime("com.huawei.push.alarm.HEARTBEAT");
         // The 10 ms pause makes sure a trigger time computed after the broadcast is strictly
         // later than the one just read.
         Thread.sleep(10);
         ctx.sendBroadcast(new Intent(Intent.ACTION_TIME_CHANGED));
         TestHost.waitFor(() -> triggerTime("com.huawei.push.alarm.HEARTBEAT") > heartbeat);

         // now is taken before the message is received, and the expected alarm time is measured
         // from it.
         long now = System.currentTimeMillis();
         receive("0e01", 0, data(2, CLICK).put("displayTime", displayTime(3600000L)).put("maxDelay", 600));
         // The zone moves an hour west: the message's local display time comes an hour later.
         TimeZone.setDefault(TimeZone.getTimeZone(String.format(Locale.ENGLISH, "GMT%+d", 11 - utcHour)));
         ctx.sendBroadcast(new Intent(Intent.ACTION_TIMEZONE_CHANGED));
         // Display text "13:00" in the noon zone becomes 13:00 in a zone an hour west, which is an
         // hour later in absolute time. The alarm should therefore fire about two hours after now,
         // and 2 s of slack covers the time spent in between.
         TestHost.waitFor(() -> Math.abs(triggerTime("com.huawei.push.intent.ZONE_MESSAGE") - now - 7200000L) < 2000L);
      } finally {
         TimeZone.setDefault(zone);
      }
   }

   private static long triggerTime(String action) {
      Intent alarm = TestHost.alarm(action);
      // Gives 0 when no alarm is armed, so a first arm also counts as later.
      return alarm == null ? 0L : alarm.getLongExtra("expectTriggerTime", 0L);
   }

   private static String displayTime(long fromNow) {
      // Formats in the default zone at call time and writes no zone into the text, so the result
      // depends on which zone is set when it is called.
      return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date(System.currentTimeMillis() + fromNow));
   }

   private static void setDisplayTime(String msgId, String time) {
      ContentValues values = new ContentValues();
      values.put("displayTime", time);
      // Writes straight to the table without going through any manager, only to move a row's due
      // time.
      PushDatabase.getInstance().getWritableDatabase().update("ZoneMessage", values, "msgId = ?", new String[] {msgId});
   }

   @Test
   public void cachedMessagesAreSentWhenTheAppAsksOrDeleted() throws Exception {
      // Data messages wait here for apps that cannot take them yet (locked user, no start allowed).
      ComponentName service = new ComponentName(APP, APP + ".PushService");
      // Gives APP a service that answers MESSAGING_EVENT, so the cache can start it to deliver
      // messages.
      shadowOf(ctx.getPackageManager()).addServiceIfNotPresent(service);
      shadowOf(ctx.getPackageManager()).addIntentFilterForService(service, new IntentFilter("com.huawei.push.action.MESSAGING_EVENT"));
      for (String id : new String[] {"0d01", "0d02"}) {
         PushMessage msg = (PushMessage) frame(68, id, 0, data(0, "{\"k\":\"" + id + "\"}"));
         msg.parsePayload();
         CachedMessageManager.saveMessage(msg);
      }
      assertEquals(2L, DbUtils.countRecords("TransMessage", null, null));

      // Delivers by starting APP's service. The first service started carries the first message
      // saved, 0d01.
      CachedMessageManager.sendCachedMessages(ctx, APP, 0);
      // Delivery removes the rows after the call returns, so the test polls.
      waitFor("TransMessage", 0L);
      Intent started = shadowApp.getNextStartedService();
      assertEquals("com.huawei.push.action.MESSAGING_EVENT", started.getAction());
      assertEquals("received_message", started.getStringExtra("message_type"));
      assertEquals("0d01", started.getStringExtra("message_id"));

      PushMessage msg = (PushMessage) frame(68, "0d03", 0, data(0, "{\"k\":1}"));
      msg.parsePayload();
      CachedMessageManager.saveMessage(msg);
      // Drops APP's message for user 0 without sending it; no service start is asserted here.
      CachedMessageManager.deleteAppMessages(APP, 0, "", 1);
      waitFor("TransMessage", 0L);
   }

   @Test
   public void serverPushedTokensAreStoredGivenToTheAppAndFreeTheirReceipts() throws Exception {
      // A pending receipt for APP that the token command is expected to clear.
      DbUtils.insert(new Receipt(APP, "", 0, System.currentTimeMillis()));
      JSONObject tokens = new JSONObject("{\"cmdid\":-7,\"tokens\":[{\"pkg_name\":\"" + APP
            + "\",\"subject_id\":\"\",\"token\":\"newtoken0123456789abcdef0123456789\",\"user_id\":\"0\",\"ret\":0}]}");
      // Command 67 is 0x43, so frame writes no message id and no token, and msgIdHex may be null.
      BaseMsg cmd = frame(67, null, 0, tokens);
      // One handler call stores the new token, sends REGISTRATION to the app, deletes the receipt
      // and sends nc a control broadcast of type 6.
      PushCommandRegistry.getHandler(cmd).handle(ctx, cmd);
      assertEquals("newtoken0123456789abcdef0123456789", TokenManager.getToken(APP, 0, ""));
      assertEquals(1, TestHost.broadcasts("com.huawei.android.push.intent.REGISTRATION").size());
      assertEquals(0L, DbUtils.countRecords("Receipt", null, null));
      assertNotNull(control(6));
   }

   @Test
   public void theStickyNotificationIsTrackedAndItsRemovalReported() throws Exception {
      Notification notification = new Notification();
      notification.flags |= Notification.FLAG_ONGOING_EVENT;
      notification.extras.putString("campaignId", "c1");
      notification.extras.putString("timeUnitId", "t1");
      // Marks the posted notification as the displayed sticky one, with the campaign and time-unit
      // ids the store should record.
      notification.extras.putInt("sticky_display_status", 1);
      StatusBarNotification sbn = new StatusBarNotification(APP, NC, 9, null, Process.myUid(), 0, notification,
            Process.myUserHandle(), null, System.currentTimeMillis());
      PushNotificationListener.getInstance(ctx).onNotificationPosted(sbn);
      assertEquals("c1", StickyNotificationStore.getInstance().getCampaignId());
      assertEquals(9, StickyNotificationStore.getInstance().getNotifyId());

      // Removal with reason 2 is reported to nc as control type 12 with isNeedAbort set, and it
      // turns off the sticky state.
      PushNotificationListener.getInstance(ctx).onNotificationRemoved(sbn, null, 2);
      assertTrue(control(12).getBooleanExtra("isNeedAbort", false));
      assertFalse(StickyNotificationStore.getInstance().isStickyEnabled());

      // nc reports campaigns waiting for a screen-on notice (bit 0); a screen-on then sends it.
      Intent status = new Intent().putExtra("notify_info_type", 1).putExtra("campDbStatus", 1);
      new NcResponseReceiver().process(ctx, status);
      // Takes the latest PUSH broadcast as the notice and expects sub_type 1 on it.
      CampaignMsgManager.sendScheduledNotice(ctx, 0);
      List<Intent> push = TestHost.broadcasts("com.huawei.intent.action.PUSH");
      assertEquals(1, push.get(push.size() - 1).getIntExtra("sub_type", 0));
   }

   @Test
   public void launchInfoOfAnAppNcStartedAndTheUnlockAreTakenIn() throws Exception {
      ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(APP, 1, null);
      process.uid = Process.myUid();
      // The activity manager lists APP as running under this process's uid before nc sends its
      // type 2 notice.
      shadowOf((ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(List.of(process));
      new NcResponseReceiver().process(ctx, new Intent().putExtra("notify_info_type", 2).putExtra("packageName", APP)
            .putExtra("campaignExt", "ext").putExtra("biUrl", "https://bi.example/1"));
      // The launch info row is written after process returns, so the test polls for it.
      waitFor("PushMsgLaunchAppInfo", 1L);

      PushUtils.setUserUnlockedState(0);
      // Starts from a locked user and black-screen state 1; the unlock processor must set the user
      // unlocked and the state back to 0.
      HwConfigHolder.getInstance().setBlackScreenState(1);
      new ScreenUnlockProcessor().process(ctx, new Intent());
      assertTrue(PushUtils.isUserUnlocked());
      assertEquals(0, HwConfigHolder.getInstance().getBlackScreenState());
   }

   @Test
   public void formResultsThatCannotBeSentWaitAsReceipts() throws Exception {
      Intent response = new Intent().putExtra("notify_info_type", 3).putExtra("cookie", "ck").putExtra("mcMsgId", "0e01")
            .putExtra("pkgName", APP).putExtra("results", "[{\"formId\":5,\"result\":0}]");
      new NcResponseReceiver().process(ctx, response);
      List<FormReceipt> receipts = DbUtils.queryAll(FormReceipt.class);
      assertEquals(1, receipts.size());
      assertEquals("ck", receipts.get(0).getCookie());
      // No server connection is set up here, so reporting cannot send and the receipt row stays.
      FormMessageHandler.reportFormReceipts();
      assertEquals(1L, DbUtils.countRecords("FormReceipt", null, null));
   }

   @Test
   public void expiredHistoryIsCleanedUp() throws Exception {
      HistoryMsgBean old = new HistoryMsgBean(new HistoryMsgBean.Builder().mcMsgId("0f01").pkgName(APP));
      // Sets this row's expiry to one second ago, so the cleanup removes it.
      old.setExpiredTime(System.currentTimeMillis() - 1000L);
      DbUtils.insert(old);
      // Saved through the manager, this row is not expired and must survive.
      HistoryMsgManager.saveHistoryMsg("0f02", new HistoryMsgBean.Builder().mcMsgId("0f02").pkgName(APP));
      HistoryMsgManager.scheduleExpiredCleanup();
      // Cleanup runs after scheduling returns; only the expired 0f01 row goes, leaving one row.
      waitFor("HistoryMsgBean", 1L);
      assertTrue(HistoryMsgManager.existsHistoryMsg("0f02", APP));
   }
}
