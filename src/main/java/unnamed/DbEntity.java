package unnamed;

import android.content.ContentValues;
import android.database.Cursor;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

/**
 * Base of every database row. The table is named after the class, and its columns are "id" plus
 * the instance fields of type String, int or long declared by the class and its superclasses
 * below DbEntity (so SenderInfoBackup gets the columns of SenderInfo). Static and synthetic fields
 * are not columns.
 */
public abstract class DbEntity {
    /**
     * The row id that SQLite assigns on insert; null until the row is read back. It is not part of
     * toRecord, so an insert always gets a new id.
     */
    protected String id;

    public DbEntity() {
    }

    /**
     * Callers use this and X.class.getSimpleName() for the same table, so the two must agree.
     */
    public String getDefaultTableName() {
        return getClass().getSimpleName();
    }

    public String getPrimaryValue() {
        return id;
    }

    /**
     * Name of the unique index on this table; null means the table has none.
     */
    public String getUniqueName() {
        return null;
    }

    /**
     * Comma-separated columns of the unique index; null means the table has none.
     */
    public String getUniqueIndex() {
        return null;
    }

    /**
     * The CREATE TABLE statement for this entity, for example
     * "CREATE TABLE PushEvents (id INTEGER PRIMARY KEY AUTOINCREMENT,timeStamp INTEGER,event TEXT)".
     */
    public String getTableScheme() {
        StringBuilder sb = new StringBuilder(256);
        sb.append("CREATE TABLE ").append(getDefaultTableName())
            .append(" (id INTEGER PRIMARY KEY AUTOINCREMENT");
        for (Field field : getColumnFields()) {
            sb.append(",").append(field.getName())
                .append(field.getType() == String.class ? " TEXT" : " INTEGER");
        }
        sb.append(")");
        return sb.toString();
    }

    /**
     * Every column except id, with its current value; a null String is written as NULL.
     */
    public ContentValues toRecord() {
        ContentValues values = new ContentValues();
        try {
            for (Field field : getColumnFields()) {
                Object value = field.get(this);
                if (value == null) {
                    values.putNull(field.getName());
                } else if (value instanceof Integer) {
                    values.put(field.getName(), (Integer) value);
                } else if (value instanceof Long) {
                    values.put(field.getName(), (Long) value);
                } else {
                    values.put(field.getName(), (String) value);
                }
            }
        } catch (IllegalAccessException e) {
            PushLogger.forceError("read entity fields failed", e);
        }
        return values;
    }

    /**
     * Fills the fields from the cursor's current row. Only the columns the query selected are
     * read; the other fields keep their values, so partial selects such as
     * "SELECT id,taskId from WiseTask" work.
     */
    public void toBean(Cursor cursor) throws IllegalAccessException {
        int idIndex = cursor.getColumnIndex("id");
        if (idIndex >= 0) {
            this.id = cursor.getString(idIndex);
        }
        for (Field field : getColumnFields()) {
            int index = cursor.getColumnIndex(field.getName());
            if (index < 0) {
                continue;
            }
            Class<?> type = field.getType();
            if (type == String.class) {
                field.set(this, cursor.getString(index));
            } else if (type == int.class) {
                field.setInt(this, cursor.getInt(index));
            } else {
                field.setLong(this, cursor.getLong(index));
            }
        }
    }

    /**
     * Superclass fields come first, each class in declaration order.
     */
    private List<Field> getColumnFields() {
        List<Field> fields = new ArrayList<>();
        for (Class<?> clz = getClass(); clz != DbEntity.class && clz != null; clz = clz.getSuperclass()) {
            List<Field> declared = new ArrayList<>();
            for (Field field : clz.getDeclaredFields()) {
                int modifiers = field.getModifiers();
                Class<?> type = field.getType();
                if (Modifier.isStatic(modifiers) || field.isSynthetic()
                    || (type != String.class && type != int.class && type != long.class)) {
                    continue;
                }
                field.setAccessible(true);
                declared.add(field);
            }
            fields.addAll(0, declared);
        }
        return fields;
    }
}
