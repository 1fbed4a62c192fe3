package unnamed;

import com.huawei.android.pushagent.PushService;

import org.robolectric.Robolectric;

import java.io.File;

/**
 * Starts PushService under Robolectric as the Android system does, on a fresh /data/misc/hwpush
 * (the program's fixed data directory; the tests run as root).
 */
public final class TestHost {
   static final File DATA_DIR = new File("/data/misc/hwpush");

   private TestHost() {
   }

   public static PushService start() {
      delete(DATA_DIR);
      DATA_DIR.mkdirs();
      return Robolectric.buildService(PushService.class).create().get();
   }

   private static void delete(File file) {
      File[] children = file.listFiles();
      if (children != null) {
         for (File child : children) {
            delete(child);
         }
      }
      file.delete();
   }
}
