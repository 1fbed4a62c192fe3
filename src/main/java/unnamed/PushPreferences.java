/*
 * Opens a SharedPreferences store at a file under a fixed directory by calling a hidden
 * constructor through reflection, instead of the app's own preferences folder. The constructor is
 * looked up at class load and again on first open if that failed. When the lookup or instantiation
 * fails, prefs stays null: reads return their defaults or empty results, and writes return false
 * or do nothing. Every write builds one editor under the instance lock and commits it
 * synchronously.
 */
package unnamed;

import android.content.SharedPreferences;
import android.util.ArrayMap;

import org.json.JSONObject;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.List;
import java.util.Map;

public class PushPreferences {
   /**
    * Shared by all instances; stays null until a lookup succeeds.
    */
   private static volatile Constructor<?> sharedPrefsConstructor;

   /**
    * Null when opening failed; each method checks it before use.
    */
   private SharedPreferences prefs;

   public PushPreferences(String name) {
      this.prefs = openPreferences(name);
   }

   // Looks up the hidden SharedPreferencesImpl(File, int) constructor so preferences can live at a custom path
   private static void initConstructor() {
      // Failures are logged and swallowed; if setAccessible throws after the lookup, the field is
      // set but not accessible, and newInstance later fails with IllegalAccessException, leaving
      // prefs null.
      try {
         Class<?> clz = ReflectUtils.forName("android.app.SharedPreferencesImpl");
         sharedPrefsConstructor = ReflectUtils.getConstructor(clz, File.class, int.class);
         if (sharedPrefsConstructor != null) {
            sharedPrefsConstructor.setAccessible(true);
         }
      } catch (SecurityException e) {
         PushLogger.errorMessage("set accessible SecurityException.");
      } catch (Throwable e) {
         PushLogger.forceError("set accessible Exception.", e);
      }
   }

   /**
    * Integer, Short and Byte are stored as int, Long as long, and Double is narrowed to float
    * (0.1d keeps the nearest float); null or any other type is skipped while the commit still
    * runs.
    */
   private void putValue(SharedPreferences.Editor editor, String key, Object val) {
      if (val instanceof String) {
         editor.putString(key, String.valueOf(val));
      } else if (!(val instanceof Integer) && !(val instanceof Short) && !(val instanceof Byte)) {
         if (val instanceof Long) {
            editor.putLong(key, (Long)val);
         } else if (!(val instanceof Float) && !(val instanceof Double)) {
            if (val instanceof Boolean) {
               editor.putBoolean(key, (Boolean)val);
            }
         } else {
            float floatVal = val instanceof Float ? (Float)val : (float)((Double)val).doubleValue();
            editor.putFloat(key, floatVal);
         }
      } else {
         editor.putInt(key, ((Number)val).intValue());
      }
   }

   /**
    * Rechecks under the class lock so only one thread retries the lookup; if it still fails, prefs
    * becomes null.
    */
   private SharedPreferences openPreferences(String name) {
      if (sharedPrefsConstructor == null) {
         synchronized (PushPreferences.class) {
            if (sharedPrefsConstructor == null) {
               initConstructor();
            }
         }

         if (sharedPrefsConstructor == null) {
            return null;
         }
      }

      // The name gets a .xml suffix, e.g. cfg maps to cfg.xml in that directory.
      File destDir = new File("/data/misc/hwpush", name + ".xml");

      SharedPreferences sp;
      try {
         sp = (SharedPreferences)sharedPrefsConstructor.newInstance(destDir, 0);
      } catch (InstantiationException e) {
         PushLogger.forceError("get SharedPreferences exception.", e);
         return null;
      } catch (IllegalAccessException e) {
         PushLogger.forceError("get SharedPreferences exception.", e);
         return null;
      } catch (IllegalArgumentException e) {
         PushLogger.forceError("get SharedPreferences exception.", e);
         return null;
      } catch (InvocationTargetException e) {
         PushLogger.forceError("get SharedPreferences exception.", e);
         return null;
      } catch (Exception e) {
         PushLogger.forceError("new SharedPreferences exception.", e);
         return null;
      }

      return sp;
   }

   /**
    * Absent keys are skipped, and an empty list still commits an empty edit and returns its
    * result.
    */
   public boolean removeKeys(List<String> keys) {
      if (this.prefs != null) {
         synchronized (this) {
            SharedPreferences.Editor editor = this.prefs.edit();

            for (String key : keys) {
               if (this.prefs.contains(key)) {
                  editor.remove(key);
               }
            }

            return editor.commit();
         }
      } else {
         return false;
      }
   }

   public boolean put(String key, Object value) {
      if (this.prefs == null) {
         return false;
      } else {
         synchronized (this) {
            SharedPreferences.Editor editor = this.prefs.edit();
            this.putValue(editor, key, value);
            return editor.commit();
         }
      }
   }

   public String getStringOrEmpty(String key) {
      return this.getString(key, "");
   }

   public boolean containsKey(String key) {
      return this.prefs != null && this.prefs.contains(key);
   }

   /**
    * Unlike removeKeys, returns false when the key is absent, without committing.
    */
   public boolean removeKey(String key) {
      if (this.prefs != null && this.prefs.contains(key)) {
         synchronized (this) {
            SharedPreferences.Editor editor = this.prefs.edit();
            return editor.remove(key).commit();
         }
      } else {
         return false;
      }
   }

   /**
    * A fresh empty map when the store did not open.
    */
   public Map<String, ?> getAll() {
      return this.prefs != null ? this.prefs.getAll() : new ArrayMap<>();
   }

   /**
    * The stored entries as one JSON object, e.g. {"a":1}: this store's part of the client info
    * that the server asks for.
    */
   public String getValue() {
      return new JSONObject(getAll()).toString();
   }

   public boolean getBoolean(String key, boolean defaultVal) {
      return this.prefs != null ? this.prefs.getBoolean(key, defaultVal) : defaultVal;
   }

   public int getInt(String key, int defaultVal) {
      return this.prefs != null ? this.prefs.getInt(key, defaultVal) : defaultVal;
   }

   public long getLong(String key, long defaultVal) {
      // In the fallback the default is cast to int, so 4294967296L becomes 0.
      if (this.prefs == null) {
         return defaultVal;
      } else {
         try {
            return this.prefs.getLong(key, defaultVal);
         } catch (ClassCastException e) {
            // value was stored as an int
            return this.prefs.getInt(key, (int)defaultVal);
         }
      }
   }

   public String getString(String key, String defaultVal) {
      return this.prefs != null ? this.prefs.getString(key, defaultVal) : defaultVal;
   }

   /**
    * Ignores the commit result and does nothing when the store did not open.
    */
   public void putAll(Map<String, Object> values) {
      if (this.prefs != null) {
         synchronized (this) {
            SharedPreferences.Editor editor = this.prefs.edit();

            for (Map.Entry<String, Object> entry : values.entrySet()) {
               this.putValue(editor, entry.getKey(), entry.getValue());
            }

            editor.commit();
         }
      }
   }

   public boolean hasData() {
      if (this.prefs != null) {
         Map<String, ?> all = this.prefs.getAll();
         return all != null && all.size() > 0;
      } else {
         return false;
      }
   }

   public boolean clearAll() {
      if (this.prefs != null) {
         synchronized (this) {
            SharedPreferences.Editor editor = this.prefs.edit();
            return editor.clear().commit();
         }
      } else {
         return false;
      }
   }

   static {
      // Runs the lookup at class load; openPreferences retries when this fails.
      initConstructor();
   }
}
