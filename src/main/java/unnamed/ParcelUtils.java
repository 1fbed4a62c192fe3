package unnamed;

import android.os.Bundle;
import android.os.Parcelable;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * Copies an object's RequestField fields to and from a Bundle; each field's key is its name. Types:
 * String, int, long, boolean, a Parcelable such as Intent, and List of String.
 */
public final class ParcelUtils {
    private ParcelUtils() {
    }

    /**
     * A null bundle or target does nothing. Keys missing from the bundle leave the field as it is;
     * a number is narrowed or widened to the field's int or long, and a value of another type is
     * logged and skipped.
     */
    public static void fromBundle(Bundle bundle, Object target) {
        if (bundle == null || target == null) {
            return;
        }
        bundle.setClassLoader(target.getClass().getClassLoader());
        for (Field field : getFields(target.getClass())) {
            Object value = bundle.get(field.getName());
            if (value == null) {
                continue;
            }
            try {
                field.set(target, toFieldType(value, field.getType()));
            } catch (IllegalAccessException | IllegalArgumentException e) {
                PushLogger.errorMessage("fromBundle: wrong value type for " + field.getName());
            }
        }
    }

    /**
     * Null fields are left out. Returns the bundle it was given.
     */
    public static Bundle toBundle(Object source, Bundle bundle) {
        for (Field field : getFields(source.getClass())) {
            Object value;
            try {
                value = field.get(source);
            } catch (IllegalAccessException e) {
                continue;
            }
            String key = field.getName();
            if (value instanceof String) {
                bundle.putString(key, (String) value);
            } else if (value instanceof Integer) {
                bundle.putInt(key, (Integer) value);
            } else if (value instanceof Long) {
                bundle.putLong(key, (Long) value);
            } else if (value instanceof Boolean) {
                bundle.putBoolean(key, (Boolean) value);
            } else if (value instanceof Parcelable) {
                bundle.putParcelable(key, (Parcelable) value);
            } else if (value instanceof List) {
                ArrayList<String> list = new ArrayList<>();
                for (Object item : (List<?>) value) {
                    list.add(String.valueOf(item));
                }
                bundle.putStringArrayList(key, list);
            } else if (value != null) {
                PushLogger.errorMessage("toBundle: unsupported type for " + key);
            }
        }
        return bundle;
    }

    private static Object toFieldType(Object value, Class<?> type) {
        if (value instanceof Number) {
            if (type == int.class || type == Integer.class) {
                return ((Number) value).intValue();
            }
            if (type == long.class || type == Long.class) {
                return ((Number) value).longValue();
            }
        }
        return value;
    }

    private static List<Field> getFields(Class<?> clazz) {
        List<Field> fields = new ArrayList<>();
        for (Class<?> cls = clazz; cls != null && cls != Object.class; cls = cls.getSuperclass()) {
            for (Field field : cls.getDeclaredFields()) {
                if (field.isAnnotationPresent(RequestField.class)) {
                    field.setAccessible(true);
                    fields.add(field);
                }
            }
        }
        return fields;
    }
}
