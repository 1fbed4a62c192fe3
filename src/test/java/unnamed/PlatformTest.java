package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class PlatformTest {
   @Before
   public void setUp() throws Exception {
      TestHost.start();
   }

   @Test
   public void userIdKeysArePaddedAndClonedOrOtherUsersFiltered() {
      assertEquals("00", UserIdUtils.formatUserId(-3));
      assertEquals("05", UserIdUtils.formatUserId(5));
      assertEquals("128", UserIdUtils.formatUserId(128));
      assertFalse(UserIdUtils.isClonedAppUser(127));
      assertTrue(UserIdUtils.isClonedAppUser(128));
      assertTrue(UserIdUtils.isClonedAppUser(147));
      assertFalse(UserIdUtils.isClonedAppUser(148));
      int current = UserIdUtils.getCurrentUserId();
      assertFalse(UserIdUtils.isFromOtherUser(-1));
      assertFalse(UserIdUtils.isFromOtherUser(current));
      assertTrue(UserIdUtils.isFromOtherUser(current + 10));
      assertEquals(current, UserIdUtils.parseUserId("not a number"));
   }

   @Test
   public void packageKeysAndServerAddressesAreParsed() {
      assertEquals("com.example.app/05", PushUtils.appendUserId("com.example.app", 5));
      assertEquals("", PushUtils.appendUserIdText("", "5"));
      assertEquals("com.example.app", PushUtils.getPackagePart("com.example.app/10"));
      assertEquals(10, PushUtils.getUserIdPart("com.example.app/10"));
      assertEquals(0, PushUtils.getUserIdPart("com.example.app/x"));

      PushMessageInfo info = new PushMessageInfo();
      PushUtils.parseServerIps("[{\"ipv4\":\"127.0.0.1\",\"ipv4Port\":5223},{\"ipv4\":\"127.0.0.2\",\"ipv4Port\":5224}]",
         info, "127.0.0.9", 443);
      assertEquals("127.0.0.1", info.getAppId());
      assertEquals(5223, info.getMsgType());
      assertEquals("127.0.0.2", info.getTitle());
      assertEquals(5224, info.getPushType());
      PushUtils.parseServerIps("", info, "127.0.0.9", 443);
      assertEquals("127.0.0.9", info.getAppId());
      assertEquals(443, info.getMsgType());
   }

   @Test
   public void plainDeviceGetsTheDirectAdapterAndIntentUserIds() {
      HwAdapter adapter = AdapterFactory.getAdapter();
      assertTrue(adapter instanceof DirectHwAdapter);
      assertEquals(-1, adapter.getUserIdFromIntent(new Intent(), -1));
      Intent fromUser10 = new Intent().putExtra(Intent.EXTRA_UID, 10 * 100000 + 10123);
      assertEquals(10, adapter.getUserIdFromIntent(fromUser10, -1));
   }

   @Test
   public void preferenceStoresPersistWhatTheyKeep() {
      PushUpStreamStore.getInstance().saveUpStream("com.example.app", 2, 1000L, 3);
      assertEquals("1000_3", new PushPreferences("PushUpStream").getString("com.example.app_2", ""));
      assertEquals("", PushUpStreamStore.getInstance().getUpStream("com.example.app", 1));

      AppConsentPrefs.getInstance().setEnabled("com.example.app", true);
      assertTrue(AppConsentPrefs.getInstance().isPkgEnabled("com.example.app"));
      AppConsentPrefs.getInstance().removeKey2("com.example.app");
      assertFalse(AppConsentPrefs.getInstance().isPkgEnabled("com.example.app"));

      String uuid = PushUuidStore.create().getUuid();
      assertEquals(uuid, PushUuidStore.create().getUuid());
   }

   @Test
   public void gzipPayloadsRoundTrip() {
      byte[] payload = "{\"msg\":\"hello hello hello\"}".getBytes(StandardCharsets.UTF_8);
      byte[] zipped = GzipUtils.gzip(payload);
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      assertTrue(GzipUtils.gunzipToStream(zipped, 0, zipped.length, out));
      assertArrayEquals(payload, out.toByteArray());
      assertFalse(GzipUtils.gunzipToStream(payload, 0, payload.length, new ByteArrayOutputStream()));
   }
}
