/*
 * Singleton logger built on BaseLogger that writes through logMessage with a flag as first
 * argument. The force methods and errorMessage always pass false, while info, warn, error and log
 * pass logEnabled. initLogger sets the context and tag, configures file output, then registers
 * this instance with DebugLog, in that order. initFileLogger reads the write flag and file limits
 * from PushConfig and only takes effect when external storage is mounted.
 */
package unnamed;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import com.huawei.android.pushagent.PushService;

import java.io.File;

public class PushLogger extends BaseLogger {
   private static final PushLogger instance = new PushLogger();

   /**
    * Starts true; initFileLogger replaces it with the configured write flag combined with the
    * availability check.
    */
   private static boolean logEnabled = true;

   /**
    * Set only after a configuration on mounted storage; read and written under the instance lock.
    */
   private boolean initialized;

   private PushLogger() {
   }

   private static void updateLogEnabled(boolean isEnable) {
      logEnabled = isEnable && AvailabilityChecker.isEnabled(PushService.getAppContext());
   }

   public static void forceError(String logContent, Throwable throwable) {
      getInstance().logMessage(false, Log.ERROR, logContent, throwable);
   }

   /**
    * Every case-sensitive "android" in the path becomes the host package name, e.g.
    * /x/android/files with host p gives /x/p/files; a null directory or any exception gives "".
    */
   private static String getExternalLogDir(Context context) {
      try {
         File externalFile = context.getExternalFilesDir(null);
         if (externalFile == null) {
            Log.e("PushLog110123300", "get external files directory is null");
            return "";
         } else {
            String externalPath = externalFile.getPath();
            Log.i("PushLog110123300", "external file directory is " + externalPath);
            if (externalPath.contains("android")) {
               externalPath = externalPath.replace("android", PackageHelper.getHostPackageName(context));
            }

            return externalPath;
         }
      } catch (Exception e) {
         Log.e("PushLog110123300", "get external file directory exception. ", e);
         return "";
      }
   }

   public static void forceInfo(String logContent, Throwable throwable) {
      getInstance().logMessage(false, Log.INFO, logContent, throwable);
   }

   public static void forceWarn(String logContent, Throwable throwable) {
      getInstance().logMessage(false, Log.WARN, logContent, throwable);
   }

   public static void forceDebug(String logContent) {
      getInstance().logMessage(false, Log.DEBUG, logContent, null);
   }

   public static void info(String logContent) {
      getInstance().logMessage(logEnabled, Log.INFO, logContent, null);
   }

   public static void warn(String logContent) {
      getInstance().logMessage(logEnabled, Log.WARN, logContent, null);
   }

   public static void errorMessage(String logContent) {
      getInstance().logMessage(false, Log.ERROR, logContent, null);
   }

   public static void error(String logContent) {
      getInstance().logMessage(logEnabled, Log.ERROR, logContent, null);
   }

   public static void warn(String logContent, Throwable throwable) {
      getInstance().logMessage(logEnabled, Log.WARN, logContent, throwable);
   }

   public static void error(String logContent, Throwable throwable) {
      getInstance().logMessage(logEnabled, Log.ERROR, logContent, throwable);
   }

   public static boolean isDebugEnabled() {
      return Log.isLoggable("PushLog110123300", Log.DEBUG);
   }

   public static PushLogger getInstance() {
      return instance;
   }

   public static void forceInfoMessage(String logContent) {
      getInstance().logMessage(false, Log.INFO, logContent, null);
   }

   public static void forceWarnMessage(String logContent) {
      getInstance().logMessage(false, Log.WARN, logContent, null);
   }

   /**
    * Context and tag are set before the file logger is configured, and DebugLog receives the
    * instance only after configuration.
    */
   public void initLogger() {
      init(PushService.getAppContext());
      super.setTag("PushLog110123300");
      initFileLogger();
      DebugLog.setLogger(instance);
   }

   @Override
   public void log(int logLevel, String content, Throwable throwable) {
      logMessage(logEnabled, logLevel, content, throwable);
   }

   public synchronized void initFileLogger() {
      // With storage not mounted nothing changes: logEnabled keeps its old value and isInitialized
      // stays false, so a later call can retry.
      if ("mounted".equals(Environment.getExternalStorageState())) {
         boolean writeFileLog = PushConfig.getInstance().getWriteFileLog();
         updateLogEnabled(writeFileLog);
         Log.d(
            "PushLog110123300", "Begin to init logger, whether write file log:" + writeFileLog
         );
         LogFileWriter logFileWriter = new LogFileWriter("PushLog110123300");
         // The writer is always passed to configure, but file settings are applied only when file
         // logging is on.
         if (writeFileLog) {
            logFileWriter.setFileName("PushLog");
            logFileWriter.setMaxFileSize(1048576);
            logFileWriter.setModule("push");
            // The configured count is cast to short, so values above 32767 wrap.
            logFileWriter.setMaxFileCount((short)PushConfig.getInstance().getLogFileMaxNum());
            // Gets "" when the external directory is unavailable.
            logFileWriter.setDirectory(getExternalLogDir(PushService.getAppContext()));
            logFileWriter.setCompressed(false);
         }

         super.configure(writeFileLog, logFileWriter);
         this.initialized = true;
      }
   }

   public synchronized boolean isInitialized() {
      return this.initialized;
   }
}
