package unnamed;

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
         current.log(5, content, null);
      }
   }

   public static void error(String content, Throwable throwable) {
      BaseLogger current = logger;
      if (current != null) {
         current.log(6, content, throwable);
      }
   }
}
