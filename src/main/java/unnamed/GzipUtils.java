/*
 * Compresses a byte array to gzip and expands a slice of gzip data into a caller's output stream,
 * using the java.util.zip streams.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public abstract class GzipUtils {
    /**
     * Read buffer shared by every gunzipToStream call, so those calls must not run at the same
     * time.
     */
    private static final byte[] buffer = new byte[256];

    /**
     * Returns false without touching output when the slice is out of range, e.g. offset 4 and
     * length 7 on a 10-byte array, since 4 + 7 > 10. Otherwise output is reset first, so after a
     * decompression error it may hold partial data.
     */
    public static boolean gunzipToStream(byte[] input, int inputOffset, int inputLength, ByteArrayOutputStream output) {
        if ((input == null) || (inputOffset < 0) || (inputLength <= 0)
                || ((inputOffset + inputLength) > input.length)) return false;

        int readCount = -1;
        output.reset();
        try (ByteArrayInputStream in = new ByteArrayInputStream(input, inputOffset, inputLength);
             GZIPInputStream gunzipStream = new GZIPInputStream(in, inputLength)) {
            while ((readCount = gunzipStream.read(buffer)) >= 0) {
                output.write(buffer, 0, readCount);
            }
            return true;
        } catch (IOException e)
        {
            PushLogger.errorMessage("Decompression failed.");
            return false;
        }
    }

    public static byte[] gzip(byte[] input) {
        byte[] ret = new byte[0];
        if ((input == null) || (input.length == 0)) return ret;

        ByteArrayOutputStream output = new ByteArrayOutputStream();
        GZIPOutputStream gzipStream = null;
        try
        {
            gzipStream = new GZIPOutputStream(output);
            gzipStream.write(input);
            // finish writes the gzip trailer before the bytes are copied out. A failure returns
            // the empty array.
            gzipStream.finish();
            ret = output.toByteArray();
            return ret;
        } catch (IOException e) {
            PushLogger.errorMessage("Compression failed.");
        } finally {
            IoUtils.closeQuietly(gzipStream);
            IoUtils.closeQuietly(output);
        }
        return ret;
    }
}
