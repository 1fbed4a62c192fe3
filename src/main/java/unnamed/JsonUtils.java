/*
 * Converts between JSON text and plain objects by reflection. getJsonFields collects a class's
 * mapped fields and getKey names each one. fromJson builds the object through its no-argument
 * constructor and fills each field through toFieldValue. toJson walks the fields through
 * toJsonValue. Nested beans and lists recurse through these same methods, and any failure at any
 * depth surfaces at the two public entry points as a logged null.
 */
package unnamed;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * Maps beans to JSON and back through their fields. A field's key is its JsonName, or the field
 * name when it has none; static and transient fields are skipped. Supported field types are
 * String, int, long, boolean (and their boxes), List of those or of beans, and nested beans.
 */
public class JsonUtils {

    private JsonUtils() {
    }

    /**
     * Keys missing from the JSON, or null there, leave the field at its initial value. The class
     * needs a no-argument constructor, which may be private. Any error gives null.
     */
    public static <T> T fromJson(String json, Class<T> clazz) {
        if (json == null || clazz == null) {
            return null;
        }
        try {
            // JSONObject's constructor throws JSONException for text that is not an object, such
            // as "[1]" or "abc"; that path logs and returns null.
            return fromJsonObject(new JSONObject(json), clazz);
        } catch (JSONException e) {
            PushLogger.errorMessage("fromJson JSONException: " + clazz.getSimpleName());
        } catch (ReflectiveOperationException | RuntimeException e) {
            PushLogger.forceError("fromJson failed: " + clazz.getSimpleName(), e);
        }
        return null;
    }

    /**
     * Null fields are left out of the output. Any error gives null.
     */
    public static String toJson(Object bean) {
        if (bean == null) {
            return null;
        }
        try {
            return toJsonObject(bean).toString();
        } catch (JSONException e) {
            PushLogger.errorMessage("toJson JSONException: " + bean.getClass().getSimpleName());
        } catch (ReflectiveOperationException | RuntimeException e) {
            PushLogger.forceError("toJson failed: " + bean.getClass().getSimpleName(), e);
        }
        return null;
    }

    private static List<Field> getJsonFields(Class<?> clazz) {
        List<Field> fields = new ArrayList<>();
        // Walks from the class up to, but not including, Object, so inherited fields are mapped
        // too. Subclass fields come first, so on output a superclass field with the same key is
        // put last and its value replaces the subclass's.
        for (Class<?> cls = clazz; cls != null && cls != Object.class; cls = cls.getSuperclass()) {
            for (Field field : cls.getDeclaredFields()) {
                int modifiers = field.getModifiers();
                // Synthetic fields, such as the outer-instance reference of an inner class, are
                // skipped.
                if (Modifier.isStatic(modifiers) || Modifier.isTransient(modifiers) || field.isSynthetic()) {
                    continue;
                }
                field.setAccessible(true);
                fields.add(field);
            }
        }
        return fields;
    }

    private static String getKey(Field field) {
        JsonName jsonName = field.getAnnotation(JsonName.class);
        return jsonName != null ? jsonName.name() : field.getName();
    }

    private static <T> T fromJsonObject(JSONObject json, Class<T> clazz)
        throws JSONException, ReflectiveOperationException {
        Constructor<T> constructor = clazz.getDeclaredConstructor();
        constructor.setAccessible(true);
        T bean = constructor.newInstance();
        for (Field field : getJsonFields(clazz)) {
            String key = getKey(field);
            // isNull is true both for an absent key and for an explicit JSON null, so toFieldValue
            // never sees a null here.
            if (json.isNull(key)) {
                continue;
            }
            field.set(bean, toFieldValue(json.get(key), field.getGenericType()));
        }
        return bean;
    }

    private static Object toFieldValue(Object raw, Type type) throws JSONException, ReflectiveOperationException {
        if (raw == null || raw == JSONObject.NULL) {
            return null;
        }
        // Any JSON value becomes its text for a String field; for example 5 becomes "5".
        if (type == String.class) {
            return raw.toString();
        }
        if (type == int.class || type == Integer.class) {
            // A JSON number is narrowed by intValue, so 3.9 gives 3; a number held as text goes
            // through toNumber.
            return toNumber(raw).intValue();
        }
        if (type == long.class || type == Long.class) {
            return toNumber(raw).longValue();
        }
        if (type == boolean.class || type == Boolean.class) {
            if (raw instanceof Boolean) {
                return raw;
            }
            // parseBoolean gives true only for "true" in any case; "1" or "yes" give false.
            return Boolean.parseBoolean(raw.toString());
        }
        // Only a field declared with the type List<X> matches. A raw List is a plain Class rather
        // than a ParameterizedType, and an ArrayList<X> field has a different raw type; neither
        // matches.
        if (type instanceof ParameterizedType && ((ParameterizedType) type).getRawType() == List.class
            && raw instanceof JSONArray) {
            // The element type comes from the field's generic type, e.g. TokenItem in List<TokenItem>.
            Type itemType = ((ParameterizedType) type).getActualTypeArguments()[0];
            JSONArray array = (JSONArray) raw;
            List<Object> list = new ArrayList<>(array.length());
            for (int i = 0; i < array.length(); i++) {
                // Each element recurses with the element type; a JSON null element becomes a null
                // entry.
                list.add(toFieldValue(array.get(i), itemType));
            }
            return list;
        }
        // Any other class with a JSON object value is built recursively and needs its own
        // no-argument constructor.
        if (type instanceof Class && raw instanceof JSONObject) {
            return fromJsonObject((JSONObject) raw, (Class<?>) type);
        }
        // A type mismatch, such as a JSON string for a bean field, ends here, and fromJson then
        // returns null.
        throw new JSONException("unsupported json value for type " + type);
    }

    private static Number toNumber(Object raw) throws JSONException {
        if (raw instanceof Number) {
            return (Number) raw;
        }
        try {
            // trim lets " 42 " parse as 42; decimal text such as "4.2" is not a valid long and
            // becomes a JSONException.
            return Long.valueOf(raw.toString().trim());
        } catch (NumberFormatException e) {
            throw new JSONException("not a number");
        }
    }

    private static JSONObject toJsonObject(Object bean) throws JSONException, ReflectiveOperationException {
        JSONObject json = new JSONObject();
        for (Field field : getJsonFields(bean.getClass())) {
            Object value = field.get(bean);
            // Primitive fields are boxed by field.get and are never null, so they are always
            // written.
            if (value != null) {
                json.put(getKey(field), toJsonValue(value));
            }
        }
        return json;
    }

    private static Object toJsonValue(Object value) throws JSONException, ReflectiveOperationException {
        if (value instanceof String || value instanceof Number || value instanceof Boolean) {
            return value;
        }
        if (value instanceof List) {
            JSONArray array = new JSONArray();
            for (Object item : (List<?>) value) {
                // A null item is written as JSON null, which keeps the positions of the items
                // after it.
                array.put(item == null ? JSONObject.NULL : toJsonValue(item));
            }
            return array;
        }
        // Any other value is treated as a bean and written through its own fields.
        return toJsonObject(value);
    }
}
