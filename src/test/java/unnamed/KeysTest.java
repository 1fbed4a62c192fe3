/*
 * Checks the life of the stored work key. StringCipher encrypts with a work key that
 * SecretKeyManager keeps wrapped in file s, under a root key built from four 32-character part
 * files in math and panda. restart clears SecretKeyManager's static cache by reflection, so each
 * step reads the files again as a new process would. Older wrappings of s are rewritten to the
 * current scheme on first use. An unreadable s leaves an empty work key, a failing self test and
 * an emptied file.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class KeysTest {
   private static final File KEY_S = new File(TestHost.DATA_DIR, "s");

   @Before
   public void setUp() throws Exception {
      TestHost.start();
      restart();
   }

   /** What a new process starts with: nothing of SecretKeyManager's cache. */
   private static void restart() throws Exception {
      // These names must match SecretKeyManager's private static fields; a rename makes
      // getDeclaredField throw NoSuchFieldException.
      for (String name : new String[] {"workKey", "keyPartM", "keyPartP", "keyPartD", "keyPartT", "encryptedKeyS"}) {
         Field field = SecretKeyManager.class.getDeclaredField(name);
         field.setAccessible(true);
         field.set(null, null);
      }
      Field needClear = SecretKeyManager.class.getDeclaredField("needClear");
      needClear.setAccessible(true);
      // needClear is a primitive boolean, so it is reset to false rather than null.
      needClear.set(null, false);
   }

   private static String read(String path) throws Exception {
      return new String(Files.readAllBytes(new File(TestHost.DATA_DIR, path).toPath()), StandardCharsets.UTF_8);
   }

   @Test
   public void textEncryptedOnOneStartIsDecryptedOnTheNext() throws Exception {
      String cipherText = StringCipher.encryptText("token-123");
      assertFalse(cipherText.isEmpty());
      assertNotEquals("token-123", cipherText);
      String storedKey = read("s");
      for (String part : new String[] {"math/m", "panda/p", "panda/d", "math/t"}) {
         assertEquals(32, read(part).length());
      }

      restart();
      // After restart the same files must decrypt the earlier text, and s stays unchanged because
      // it already uses the current scheme.
      assertEquals("token-123", StringCipher.decryptText(cipherText));
      assertEquals(storedKey, read("s"));
      assertTrue(StringCipher.selfTest());
   }

   @Test
   public void olderWorkKeySchemesAreUpgradedToTheCurrentOne() throws Exception {
      String cipherText = StringCipher.encryptText("token-123");
      String workKey = SecretKeyManager.getWorkKey();
      String m = read("math/m"), p = read("panda/p"), d = read("panda/d"), t = read("math/t");
      // The two older wrappings of the same work key: one from derive with its last argument
      // false, the other with RootKeyHolder's root key.
      String[] olderKeyS = {
         WorkKeyCipher.encrypt(workKey, RootKeyDeriver.derive(m, p, d, t, 32, false)),
         WorkKeyCipher.encrypt(workKey, RootKeyHolder.create(m, p, d, t).getRootKey()),
      };
      for (String keyS : olderKeyS) {
         Files.write(KEY_S.toPath(), keyS.getBytes(StandardCharsets.UTF_8));
         restart();
         assertEquals("token-123", StringCipher.decryptText(cipherText));
         String upgraded = read("s");
         // A first read after restart rewrites s, and the new content opens with the derive
         // variant given true.
         assertNotEquals(keyS, upgraded);
         assertEquals(workKey, WorkKeyCipher.decrypt(upgraded, RootKeyDeriver.derive(m, p, d, t, 32, true)));
      }
   }

   @Test
   public void anUnreadableWorkKeyFailsTheSelfTestAndClearsTheKeys() throws Exception {
      StringCipher.encryptText("token-123");
      // A value that does not unwrap to a work key.
      Files.write(KEY_S.toPath(), "00ff".getBytes(StandardCharsets.UTF_8));
      restart();
      assertEquals("", SecretKeyManager.getWorkKey());
      assertFalse(StringCipher.selfTest());
      // Failing to unwrap empties s as well as the cached key.
      assertEquals("", read("s"));
   }
}
