package unnamed;

import android.content.Context;
import android.util.Log;

/**
 * Writes each message to the Android log under the tag, and, when the caller asks for it and file
 * logging is configured, to the log file as well.
 */
public abstract class BaseLogger {
   private Context context;

   private String tag = "PushLog";

   private boolean writeFileLog;

   private LogFileWriter fileWriter;

   public void init(Context context) {
      this.context = context;
   }

   public void setTag(String tag) {
      this.tag = tag;
   }

   public synchronized void configure(boolean writeFileLog, LogFileWriter fileWriter) {
      this.writeFileLog = writeFileLog;
      this.fileWriter = fileWriter;
   }

   public abstract void log(int logLevel, String content, Throwable throwable);

   /**
    * toFile asks for the message to be written to the log file too; it is only written there when
    * file logging was configured on.
    */
   public void logMessage(boolean toFile, int logLevel, String content, Throwable throwable) {
      String message = throwable == null ? content : content + '\n' + Log.getStackTraceString(throwable);
      Log.println(logLevel, this.tag, String.valueOf(message));
      LogFileWriter writer;
      synchronized (this) {
         writer = this.writeFileLog ? this.fileWriter : null;
      }
      if (toFile && writer != null) {
         writer.write(logLevel, message);
      }
   }
}
