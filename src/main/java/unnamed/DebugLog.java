package unnamed;

import android.util.Log;

/**
 * Static entry for classes that log before or without PushLogger: forwards to the logger that
 * PushLogger.initLogger registers. Messages before that go nowhere.
 */
public class DebugLog {
   private static volatile BaseLogger logger;

   private DebugLog() {
   }

   public static void setLogger(BaseLogger baseLogger) {
      logger = baseLogger;
   }

   public static void warn(String content) {
      BaseLogger current = logger;
      if (current != null) {
         current.log(Log.WARN, content, null);
      }
   }

   public static void error(String content, Throwable throwable) {
      BaseLogger current = logger;
      if (current != null) {
         current.log(Log.ERROR, content, throwable);
      }
   }
}
