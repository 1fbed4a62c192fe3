/*
 * Each typed getter hands its key and default to invoke, which calls the SystemProperties method
 * of that name taking (String, value type); the getter keeps the result only when it has the
 * expected boxed type, so a null from a failed call falls back to the default.
 */
package unnamed;

import java.lang.reflect.Method;

/**
 * Reads the hidden android.os.SystemProperties by reflection. Any failure gives the default.
 */
public abstract class SystemPropertyUtils {
    private static final String CLASS_NAME = "android.os.SystemProperties";

    public static String getString(String key, String defaultValue) {
        Object value = invoke("get", String.class, key, defaultValue);
        return value instanceof String ? (String) value : defaultValue;
    }

    public static int getInt(String key, int defaultValue) {
        Object value = invoke("getInt", int.class, key, defaultValue);
        return value instanceof Integer ? (Integer) value : defaultValue;
    }

    public static boolean getBoolean(String key, boolean defaultValue) {
        Object value = invoke("getBoolean", boolean.class, key, defaultValue);
        return value instanceof Boolean ? (Boolean) value : defaultValue;
    }

    private static Object invoke(String methodName, Class<?> valueType, String key, Object defaultValue) {
        try {
            // The class and method are looked up again on every call and never cached; the
            // primitive class picks the getInt or getBoolean overload.
            Method method = Class.forName(CLASS_NAME).getMethod(methodName, String.class, valueType);
            return method.invoke(null, key, defaultValue);
        } catch (ReflectiveOperationException | RuntimeException e) {
            PushLogger.errorMessage("get system property failed: " + key);
            return null;
        }
    }
}
