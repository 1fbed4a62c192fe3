package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Process;
import android.provider.Settings;

import com.huawei.android.pushagent.PushService;
import com.huawei.android.pushagent.database.dao.SenderInfo;
import com.huawei.android.pushagent.receiver.SystemEventReceiver;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowProcess;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import unnamed.stub.TokenServerStandIn;

/**
 * Tokens as apps and the system ask for them: register and deregister intents handed to the
 * processor ProcessorFactory picks, against the token server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class TokensTest {
   private static final String APP = "com.example.client";

   /**
    * Only broadcasts with this action are counted by awaitToken, so other broadcasts the service
    * sends don't shift the count.
    */
   private static final String REGISTRATION = "com.huawei.android.push.intent.REGISTRATION";

   private Context ctx;

   private TokenServerStandIn server;

   @Before
   public void setUp() throws Exception {
      // Must run first: PushService.getAppContext is read right after, and start also empties the
      // data directory, stores and tables left by an earlier test.
      TestHost.start();
      ctx = PushService.getAppContext();
      Settings.Global.putInt(ctx.getContentResolver(), "device_provisioned", 1);
      // The country the configuration server gave: its routes lead to the token server.
      PushConfig.getInstance().put("countryCode", "DE");
      server = TokenServerStandIn.start();
      TestHost.installApp(APP);
   }

   /**
    * Same path as TestHost.handOver, but with the context cached in setUp.
    */
   private void process(Intent intent) {
      ProcessorFactory.createProcessor(intent).process(ctx, intent);
   }

   private void register(String transactionId) {
      // The app's register intent, handed to its processor (the action string is not in the code).
      new RegisterTokenReceiver().process(ctx, new Intent().putExtra("pkg_name", APP).putExtra("userid", "0")
         .putExtra("transactionId", transactionId).putExtra("aaid", "aaid-1"));
   }

   /** The token of the count-th REGISTRATION broadcast to the app, once it has come. */
   private String awaitToken(int count) throws InterruptedException {
      // Broadcasts accumulate over the whole test, so the second register waits for a size of 2
      // and reads index 1.
      await(() -> TestHost.broadcasts(REGISTRATION).size() >= count);
      Intent intent = TestHost.broadcasts(REGISTRATION).get(count - 1);
      assertEquals(APP, intent.getPackage());
      // The token travels as UTF-8 bytes in device_token, not as a string extra.
      return new String(intent.getByteArrayExtra("device_token"), StandardCharsets.UTF_8);
   }

   /**
    * Polls up to 200 times 25 ms, about 5 s. Unlike TestHost.waitFor it never idles the main
    * looper, so the awaited work must finish off the main thread. The final assertTrue fails the
    * test on timeout.
    */
   private static void await(BooleanSupplier condition) throws InterruptedException {
      for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
         Thread.sleep(25);
      }
      assertTrue(condition.getAsBoolean());
   }

   @Test
   public void aRegisterIntentGetsItsTokenFromTheServerOnceAndThenFromTheStore() throws Exception {
      int applies = server.applyRequests.get();
      register("tx-1");
      String token = awaitToken(1);
      assertEquals(APP + "/0/", server.ownerOf(token));
      assertEquals("tx-1", TestHost.broadcasts(REGISTRATION).get(0).getStringExtra("transaction_id"));
      SenderInfo row = SenderInfoDao.querySenderInfo(APP, 0, null);
      assertEquals(token, row.getToken());
      assertFalse(row.getTokenSign().isEmpty());
      // A successful apply leaves nothing in the token cache.
      assertFalse(TokenCacheStore.getInstance().hasData());

      register("tx-2");
      assertEquals(token, awaitToken(2));
      assertEquals("tx-2", TestHost.broadcasts(REGISTRATION).get(1).getStringExtra("transaction_id"));
      assertEquals(applies + 1, server.applyRequests.get());
   }

   @Test
   public void aRegisterIntentWithANegativeUserIdIsAppliedAndStoredAsUser0s() throws Exception {
      // A negative user id formats as 00, the key under which the token server's answer is found.
      new RegisterTokenReceiver().process(ctx, new Intent().putExtra("pkg_name", APP).putExtra("userid", "-1"));
      // The token is looked up as user 0: the negative user id ends up under user 0's key.
      await(() -> !TokenManager.getToken(APP, 0, null).isEmpty());
      assertFalse(TokenCacheStore.getInstance().hasData());
   }

   @Test
   public void aDeregisterWithTheAppsTokenRemovesAndRecordsIt() throws Exception {
      register("tx-1");
      String token = awaitToken(1);
      // Both delete_type 4 and deleteType 1 are set. The 4 reappears in the record's value below.
      Intent deregister = new Intent("com.huawei.android.push.intent.DEREGISTER").putExtra("pkg_name", APP)
         .putExtra("userid", "0").putExtra("from", "unInstall").putExtra("delete_type", 4).putExtra("deleteType", 1);

      // Another token is not the app's: nothing changes.
      process(new Intent(deregister).putExtra("device_token", "f" + token));
      assertEquals(token, TokenManager.getToken(APP, 0, null));
      assertFalse(UnregisterInfoStore.getInstance().hasData());

      process(new Intent(deregister).putExtra("device_token", token));
      assertNull(SenderInfoDao.querySenderInfo(APP, 0, null));
      Map<String, ?> records = UnregisterInfoStore.getInstance().getAll();
      assertEquals(1, records.size());
      String key = records.keySet().iterator().next();
      // The record's key is the encrypted token. Its value starts with package, two-digit user and
      // delete type, here APP/00/4/.
      assertEquals(token, StringCipher.decryptText(key));
      assertTrue(String.valueOf(records.get(key)).startsWith(APP + "/00/4/"));
   }

   @Test
   public void aResetCancelsTheTokensAtTheServerAndKeepsTheirAppliesForTheNextStart() throws Exception {
      // Without the database the tokens live in the preference stores.
      AppContext.getInstance().put("database_supported", false);
      register("tx-1");
      String token = awaitToken(1);
      // With the database off, the token is found in TokenSpStore under APP + "/00".
      assertEquals(token, TokenSpStore.getInstance().getToken(APP + "/00", null));
      register("tx-2");
      assertEquals(token, awaitToken(2));

      // Reports the default network as up to the callback the service registered, before the
      // restore starts its server work.
      TestHost.networkAvailable();
      new TokenRecoveryProcessor().restoreTokens(ctx);
      // The process ends last, after the server took the token back and the stores were cleared.
      await(() -> ShadowProcess.wasKilled(Process.myPid()));
      assertNull(server.ownerOf(token));
      assertFalse(TokenSpStore.getInstance().hasData());
      assertFalse(TokenSignStore.getInstance().hasData());
      // The cached entry starts with the aaid "aaid-1" from the register intent, kept for the next
      // start.
      assertTrue(TokenCacheStore.getInstance().getCachedToken(APP + "/00", null).startsWith("aaid-1/"));
   }

   @Test
   public void theNextSyncCancelsDeletedTokensAtTheServerAndKeepsARefusedCancel() throws Exception {
      // Each app loses its token a different way: package removed, data cleared, deregistered.
      String[] apps = {APP + ".removed", APP + ".cleared", APP + ".deregistered"};
      String[] tokens = new String[apps.length];
      for (int i = 0; i < apps.length; i++) {
         TestHost.installApp(apps[i]);
         new RegisterTokenReceiver().process(ctx, new Intent().putExtra("pkg_name", apps[i]).putExtra("userid", "0"));
         String app = apps[i];
         await(() -> !TokenManager.getToken(app, 0, null).isEmpty());
         tokens[i] = TokenManager.getToken(app, 0, null);
      }
      // A second subject of the last app holds a token the server never gave.
      SenderInfoDao.insertSenderInfo(apps[2] + "/00", "s2", "", "", "", false);
      SenderInfoDao.updateToken(apps[2] + "/00", "s2", "never-given", "");

      TestHost.handOver(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:" + apps[0])).putExtra(Intent.EXTRA_UID, 10123));
      TestHost.handOver(new Intent(Intent.ACTION_PACKAGE_DATA_CLEARED, Uri.parse("package:" + apps[1])).putExtra(Intent.EXTRA_UID, 10123));
      process(new Intent("com.huawei.android.push.intent.DEREGISTER").putExtra("pkg_name", apps[2]).putExtra("userid", "0")
         .putExtra("device_token", tokens[2]).putExtra("deleteType", 1));
      // Four records: the three issued tokens plus "never-given".
      await(() -> UnregisterInfoStore.getInstance().getAll().size() == 4);
      // Recording alone sends nothing: the server still holds the removed app's token at this
      // point.
      assertEquals(apps[0] + "/0/", server.ownerOf(tokens[0]));

      // The next sync: another app asks for its token.
      register("tx-1");
      // The three issued tokens are cancelled and their records dropped. The cancel of
      // "never-given" is refused, so its record stays.
      await(() -> UnregisterInfoStore.getInstance().getAll().size() == 1);
      for (String token : tokens) {
         assertNull(server.ownerOf(token));
      }
      Map<String, ?> owed = UnregisterInfoStore.getInstance().getAll();
      assertEquals(1, owed.size());
      assertEquals("never-given", StringCipher.decryptText(owed.keySet().iterator().next()));
   }

   @Test
   public void aRemovedUsersTokensAreDeletedAndRecorded() {
      // The user id is padded to two digits in the key: user 10 gives "/10", user 0 gives "/00".
      SenderInfoDao.insertSenderInfo(APP + "/10", "", "aaid-10", "p", "a", false);
      SenderInfoDao.updateToken(APP + "/10", "", "token-10", "sign-10");
      SenderInfoDao.insertSenderInfo(APP + "/00", "", "aaid-0", "p", "a", false);
      SenderInfoDao.updateToken(APP + "/00", "", "token-0", "sign-0");

      // Only user 10's row should go; user 0's token must survive.
      new SystemEventReceiver().onReceive(ctx,
         new Intent("android.intent.action.USER_REMOVED").putExtra("android.intent.extra.user_handle", 10));
      assertNull(SenderInfoDao.querySenderInfo(APP, 10, null));
      assertEquals("token-0", TokenManager.getToken(APP, 0, null));
      Map<String, ?> records = UnregisterInfoStore.getInstance().getAll();
      assertEquals(1, records.size());
      String key = records.keySet().iterator().next();
      assertEquals("token-10", StringCipher.decryptText(key));
      // For a removed user the record's delete type is 8.
      assertTrue(String.valueOf(records.get(key)).startsWith(APP + "/10/8/"));
   }

   @Test
   public void anUpgradeReencryptsLegacyDataIntoTheDatabaseAndABadDeviceIdResetsPush() throws Exception {
      // Must come before seeding the stores, so the upgrade sees a data directory without key
      // files.
      removeKeyFiles();
      // Data of the version before the key files: preference stores under the legacy key.
      String key = APP + "/00";
      // The legacy token is CBC-encrypted under KeyProvider's key; the sign and aaid are stored as
      // plain text.
      TokenSpStore.getInstance().put(key, CbcCipher.encrypt("legacy-token", KeyProvider.getKey()));
      TokenSignStore.getInstance().put(key, "legacy-sign");
      AaidStore.getInstance().put(key, "aaid-1");
      AppConfigStore.getInstance().saveSenderApp(key, null, "project-1", "app-1", false);
      // A 16-character device id, the length the upgrade keeps.
      DeviceIdStore.getInstance().put("deviceId", CbcCipher.encrypt("0123456789abcdef", KeyProvider.getKey()));

      SecretMigrator.upgrade(ctx);
      SenderInfo row = SenderInfoDao.querySenderInfo(APP, 0, null);
      assertEquals("legacy-token", row.getToken());
      assertEquals("legacy-sign", row.getTokenSign());
      assertEquals("app-1", row.getAppId());
      assertFalse(TokenSpStore.getInstance().hasData());
      assertEquals("0123456789abcdef", DeviceIdStore.getInstance().getDeviceId());
      // After the upgrade the stored version is 6.
      assertEquals(6, AppContext.getInstance().getVersion());

      // A device id of a wrong length takes the reset path: the server is asked to cancel.
      DeviceIdStore.getInstance().setDeviceId("short");
      int cancels = server.cancelRequests.get();
      TestHost.networkAvailable();
      // The upgrade is called again to reach the reset path, and the network must be up for the
      // cancel to go out.
      SecretMigrator.upgrade(ctx);
      await(() -> server.cancelRequests.get() == cancels + 1);
      await(() -> TokenManager.getToken(APP, 0, null).isEmpty());
   }

   /**
    * A data dir without key files, as the version before them left it. The cached work key stays,
    * so that no task still running regenerates the files before the upgrade looks for them.
    */
   private static void removeKeyFiles() throws Exception {
      // Encrypting once caches the work key before the key fields and files go.
      StringCipher.encryptText("cached work key");
      for (String name : new String[] {"keyPartM", "keyPartP", "keyPartD", "keyPartT", "encryptedKeyS"}) {
         Field field = SecretKeyManager.class.getDeclaredField(name);
         field.setAccessible(true);
         // The fields are static, so set is called on a null target.
         field.set(null, null);
      }
      for (String path : new String[] {"math/m", "panda/p", "panda/d", "math/t", "s"}) {
         // The result of delete is ignored, so a file that is already gone does no harm.
         new File(TestHost.DATA_DIR, path).delete();
      }
   }
}
