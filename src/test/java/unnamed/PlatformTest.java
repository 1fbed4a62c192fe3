/*
 * Checks helpers for user ids, package keys and server address lists, and the adapter chosen on a
 * plain Robolectric device.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlatformTest {
   @Before
   public void setUp() throws Exception {
      TestHost.start();
   }

   @Test
   public void userIdKeysArePaddedAndClonedOrOtherUsersFiltered() {
      // Negative ids become 00, ids below 10 get a leading zero, and three digits stay as they
      // are.
      assertEquals("00", UserIdUtils.formatUserId(-3));
      assertEquals("05", UserIdUtils.formatUserId(5));
      assertEquals("128", UserIdUtils.formatUserId(128));
      // Cloned-app user ids are 128 to 147 inclusive.
      assertFalse(UserIdUtils.isClonedAppUser(127));
      assertTrue(UserIdUtils.isClonedAppUser(128));
      assertTrue(UserIdUtils.isClonedAppUser(147));
      assertFalse(UserIdUtils.isClonedAppUser(148));
      int current = UserIdUtils.getCurrentUserId();
      // Neither -1 nor the current user counts as another user; current + 10 does.
      assertFalse(UserIdUtils.isFromOtherUser(-1));
      assertFalse(UserIdUtils.isFromOtherUser(current));
      assertTrue(UserIdUtils.isFromOtherUser(current + 10));
      // Text that is not a number falls back to the current user id.
      assertEquals(current, UserIdUtils.parseUserId("not a number"));
   }

   @Test
   public void packageKeysAndServerAddressesAreParsed() {
      assertEquals("com.example.app/05", PushUtils.appendUserId("com.example.app", 5));
      assertEquals("", PushUtils.appendUserIdText("", "5"));
      assertEquals("com.example.app", PushUtils.getPackagePart("com.example.app/10"));
      assertEquals(10, PushUtils.getUserIdPart("com.example.app/10"));
      // Here a user part that is not a number gives 0.
      assertEquals(0, PushUtils.getUserIdPart("com.example.app/x"));

      PushMessageInfo info = new PushMessageInfo();
      PushUtils.parseServerIps("[{\"ipv4\":\"127.0.0.1\",\"ipv4Port\":5223},{\"ipv4\":\"127.0.0.2\",\"ipv4Port\":5224}]",
         info, "127.0.0.9", 443);
      // The first address fills appId and msgType and the second fills title and pushType, so
      // these fields carry hosts and ports here.
      assertEquals("127.0.0.1", info.getAppId());
      assertEquals(5223, info.getMsgType());
      assertEquals("127.0.0.2", info.getTitle());
      assertEquals(5224, info.getPushType());
      // An empty list falls back to the given default host and port in the first pair.
      PushUtils.parseServerIps("", info, "127.0.0.9", 443);
      assertEquals("127.0.0.9", info.getAppId());
      assertEquals(443, info.getMsgType());
   }

   @Test
   public void plainDeviceGetsTheDirectAdapterAndIntentUserIds() {
      HwAdapter adapter = AdapterFactory.getAdapter();
      assertTrue(adapter instanceof DirectHwAdapter);
      Intent fromUser10 = new Intent().putExtra(Intent.EXTRA_UID, 10 * 100000 + 10123);
      // The uid 10 * 100000 + 10123 = 1010123, divided by Android's per-user range of 100000,
      // gives user 10.
      assertEquals(10, adapter.getUserIdFromIntent(fromUser10, -1));
   }
}
