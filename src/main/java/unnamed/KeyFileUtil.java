package unnamed;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Reads and writes the key files under /data/misc/hwpush (math/m, panda/p, panda/d, math/t, s).
 * Each file holds one key string as UTF-8 text and nothing else.
 */
public abstract class KeyFileUtil {
    /**
     * Replaces the file's content, creating missing parent directories first. An empty content
     * leaves an empty file, which readFile gives back as "".
     */
    public static void writeFile(String content, String path) throws IOException {
        File file = new File(path);
        File parent = file.getParentFile();
        if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
            throw new IOException("create dir failed: " + parent.getName());
        }
        try (FileOutputStream output = new FileOutputStream(file)) {
            output.write(StringUtils.toBytes(content));
        }
    }

    /**
     * The whole file as text; "" when the file is missing or cannot be read.
     */
    public static String readFile(String path) {
        File file = new File(path);
        if (!file.isFile()) {
            return "";
        }
        try (FileInputStream input = new FileInputStream(file)) {
            return new String(IoUtils.readBytes(input), StandardCharsets.UTF_8);
        } catch (IOException e) {
            PushLogger.errorMessage("read key file failed: " + file.getName());
            return "";
        }
    }
}
