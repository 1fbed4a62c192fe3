/*
 * Appends timestamped, level-tagged lines to a log file and rotates it by size. The setters
 * configure the writer before use. write formats and appends each line under the instance lock,
 * then calls rotate when the file has grown past the limit. rotate shifts the numbered history
 * files, using logFile for every name.
 */
package unnamed;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Writer;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.zip.GZIPOutputStream;

/**
 * A rotating log file: directory/fileName.log takes the lines; once it passes maxFileSize it
 * becomes fileName.1.log (fileName.1.log.gz when compressed), older files move up one number, and
 * files past maxFileCount are deleted.
 */
public class LogFileWriter {
   private final String tag;

   private String fileName = "log";

   /**
    * A size in bytes. It is checked after each append, so the file can pass the limit by one line
    * before it rotates.
    */
   private int maxFileSize = 1048576;

   private String module = "";

   /**
    * Counts the current file plus the rotated ones; rotate treats values below 1 as 1.
    */
   private short maxFileCount = 1;

   /**
    * While this is null or empty, write does nothing.
    */
   private String directory;

   private boolean compressed;

   public LogFileWriter(String tag) {
      this.tag = tag;
   }

   public void setFileName(String fileName) {
      this.fileName = fileName;
   }

   public void setMaxFileSize(int maxFileSize) {
      this.maxFileSize = maxFileSize;
   }

   public void setModule(String module) {
      this.module = module;
   }

   public void setMaxFileCount(short maxFileCount) {
      this.maxFileCount = maxFileCount;
   }

   public void setDirectory(String directory) {
      this.directory = directory;
   }

   public void setCompressed(boolean compressed) {
      this.compressed = compressed;
   }

   private File logFile(int index) {
      // For fileName "push" with compression on, index 2 gives "push.2.log.gz"; index 0 always
      // gives "push.log".
      String suffix = index == 0 ? ".log" : "." + index + (this.compressed ? ".log.gz" : ".log");
      return new File(this.directory, this.fileName + suffix);
   }

   public synchronized void write(int logLevel, String message) {
      if (this.directory == null || this.directory.isEmpty()) {
         return;
      }
      File current = logFile(0);
      File parent = current.getParentFile();
      if (parent != null && !parent.exists() && !parent.mkdirs()) {
         return;
      }
      String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.ENGLISH).format(new Date());
      // Levels 2 to 6 map to V, D, I, W and E; values out of range are clamped, so 7 gives 'E' and
      // 0 gives 'V'.
      String line = time + " " + "VDIWE".charAt(Math.max(0, Math.min(4, logLevel - 2))) + "/" + this.tag
         + " [" + this.module + "] " + message + "\n";
      // The file is opened for appending, and the writer is closed before the length check, so the
      // size includes this line.
      try (Writer writer = new OutputStreamWriter(new FileOutputStream(current, true), StandardCharsets.UTF_8)) {
         writer.write(line);
      } catch (IOException e) {
         // When the write fails, the line is dropped and rotation is skipped.
         return;
      }
      if (current.length() > this.maxFileSize) {
         rotate(current);
      }
   }

   private void rotate(File current) {
      int count = Math.max(1, (int) this.maxFileCount);
      // With count 3: file 2 is deleted, file 1 becomes file 2, and the current file becomes file
      // 1. With count 1 no history is kept, and the log starts again empty.
      logFile(count - 1).delete();
      for (int i = count - 2; i >= 1; i--) {
         logFile(i).renameTo(logFile(i + 1));
      }
      if (count == 1) {
         current.delete();
      } else if (!this.compressed) {
         current.renameTo(logFile(1));
      } else {
         // The current file is deleted only after its gzip copy is written; if the copy fails, the
         // file stays and rotation is tried again after the next write.
         try (InputStream in = new FileInputStream(current);
            OutputStream out = new GZIPOutputStream(new FileOutputStream(logFile(1)))) {
            in.transferTo(out);
         } catch (IOException e) {
            return;
         }
         current.delete();
      }
   }
}
