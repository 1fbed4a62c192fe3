/*
 * Reads resources found through PushService's class loader as UTF-8 text. readJsonString parses a
 * whole resource as one JSON object and returns one string field from it, and the getters pair
 * fixed asset paths with keys. Missing resources, read errors and malformed JSON are logged and
 * turned into "", and streams are closed in finally blocks.
 */
package unnamed;

import android.text.TextUtils;

import com.huawei.android.pushagent.PushService;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class ResourceConfig {
   /**
    * A missing key gives "" from optString, and non-string values come back in string form.
    */
   private static String readJsonString(String fileName, String key) {
      InputStream asset = null;
      String rawContent = "";

      String value;
      try {
         asset = openResource(fileName);
         if (asset == null) {
            PushLogger.errorMessage("read resource file failed");
            value = rawContent;
            return value;
         }

         // A read failure returns "", which then fails to parse as JSON, so the caller still gets
         // "".
         rawContent = readStreamAsString(asset);
         JSONObject json = new JSONObject(rawContent);
         value = json.optString(key);
      } catch (JSONException e) {
         PushLogger.forceError("get cloud config failed, Exception: ", e);
         value = "";
         return value;
      } finally {
         IoUtils.closeQuietly(asset);
      }

      return value;
   }

   private static String readStreamAsString(InputStream input) {
      String rawContent = "";

      String content;
      try {
         content = rawContent = new String(IoUtils.readBytes(input), StandardCharsets.UTF_8);
      } catch (IOException e) {
         PushLogger.errorMessage("input stream to string failed, Exception:" + e.toString());
         content = rawContent;
         return content;
      }

      return content;
   }

   /**
    * Null when the class loader is null or the resource is missing; callers must close the stream.
    */
   public static InputStream openResource(String fileName) {
      ClassLoader classLoader = PushService.class.getClassLoader();
      InputStream input = null;
      if (classLoader != null) {
         input = classLoader.getResourceAsStream(fileName);
      }

      return input;
   }

   /**
    * Same reading as readJsonString without parsing; a null or empty name returns "" before any
    * resource is opened.
    */
   public static String readConfigFile(String fileName) {
      if (TextUtils.isEmpty(fileName)) {
         PushLogger.forceWarnMessage("getConfigContent fileName is null.");
         return "";
      } else {
         InputStream asset = null;
         String rawContent = "";

         String content;
         try {
            asset = openResource(fileName);
            if (asset == null) {
               PushLogger.errorMessage("read resource file failed");
               content = rawContent;
               return content;
            }

            content = new String(IoUtils.readBytes(asset), StandardCharsets.UTF_8);
         } catch (IOException e) {
            PushLogger.forceError("getConfigContent IOException: ", e);
            content = rawContent;
            return content;
         } finally {
            IoUtils.closeQuietly(asset);
         }

         return content;
      }
   }

   public static String getPushCatHead() {
      return readJsonString("assets/cloud_config.json", "push_cat_head");
   }

   public static String getPushCatBody() {
      return readJsonString("assets/local_config.json", "push_cat_body");
   }

   public static String getRsaPublicKeyDefault() {
      return readJsonString("assets/local_config.json", "rsa_pub_default");
   }
}
