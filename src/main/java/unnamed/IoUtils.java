package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public abstract class IoUtils {
    /**
     * Null-safe; a failure to close is logged and swallowed. Takes cursors, streams, readers and
     * HTTP responses alike.
     */
    public static void closeQuietly(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (IOException | RuntimeException e) {
            PushLogger.errorMessage("close failed: " + e.getClass().getSimpleName());
        }
    }

    /**
     * Deletes the file if it exists. Used to drop the old secret files once the migration has run.
     */
    public static void deleteFile(File file) {
        if (file == null || !file.exists()) {
            return;
        }
        if (!file.delete()) {
            PushLogger.errorMessage("delete file failed: " + file.getName());
        }
    }

    /**
     * Reads the stream to its end. The stream is not closed.
     */
    public static byte[] readBytes(InputStream input) throws IOException {
        if (input == null) {
            throw new IOException("input stream is null");
        }
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int count;
        while ((count = input.read(buffer)) != -1) {
            output.write(buffer, 0, count);
        }
        return output.toByteArray();
    }
}
