/*
 * Static helpers over the shared PushDatabase for DbEntity tables. Entity methods take the table
 * name from getDefaultTableName, convert with toRecord when writing and toBean when reading (via
 * cursorToList), and match rows by an "id" column against getPrimaryValue. Batch writes run in one
 * transaction that commits only when every statement in it succeeds. Errors from the database
 * calls are logged and turned into a neutral result (0, false, null or an empty list) rather than
 * thrown, and cursors are closed in finally blocks.
 */
package unnamed;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class DbUtils {

    /**
     * Runs one statement on the writable database. Empty or null input is ignored and a failure is
     * only logged, so callers cannot tell whether it ran.
     */
    public static void execSql(String sql) {
        if (TextUtils.isEmpty(sql)) {
            return;
        }

        try {
            PushDatabase mDbHelper = PushDatabase.getInstance();
            SQLiteDatabase dbWrite = mDbHelper.getWritableDatabase();
            dbWrite.execSQL(sql);
        } catch (Exception e) {
            PushLogger.errorMessage("execute query failed. ");
        }
    }

    /**
     * Removes all rows, since the where clause is null, but keeps the table. Returns true only
     * when the delete call returns normally; any failure is logged, with SQLException given its
     * own message.
     */
    public static boolean deleteTable(String tableName) {
        if (TextUtils.isEmpty(tableName)) {
            return false;
        }
        String log = "delete table failed";
        try {
            PushDatabase dbHelper = PushDatabase.getInstance();
            SQLiteDatabase mDb = dbHelper.getWritableDatabase();
            mDb.delete(tableName, null, null);
            return true;
        } catch (SQLException e) {
            log = "delete table SQLException";
        } catch (Exception e) {
        }
        PushLogger.errorMessage(log);
        return false;
    }

    /**
     * Takes the same path as execSql but logs the exception itself. Precondition: sql must be
     * non-null, because isEmpty is called on it directly.
     */
    public static void updateBySql(String sql) {
        if (sql.isEmpty()) {
            return;
        }
        try {
            PushDatabase mDbHelper = PushDatabase.getInstance();
            SQLiteDatabase dbWrite = mDbHelper.getWritableDatabase();
            dbWrite.execSQL(sql);
        } catch (Exception e) {
            PushLogger.forceError("update by sql failed!", e);
        }
    }

    /**
     * Overwrites every row whose fieldName equals value with all columns from data.toRecord().
     * fieldName is pasted into the clause while value is bound as an argument. Returns the
     * affected row count, or 0 for bad input or failure.
     */
    public static <T extends DbEntity> int updateByField(String fieldName, String value, T data) {
        if (TextUtils.isEmpty(fieldName) || TextUtils.isEmpty(value) || data == null) {
            return 0;
        }
        try {
            String tableName = data.getDefaultTableName();
            PushDatabase dbHelper = PushDatabase.getInstance();
            SQLiteDatabase mDb = dbHelper.getWritableDatabase();
            ContentValues record = data.toRecord();
            return mDb.update(tableName, record, fieldName + "=?", new String[]{value});
        } catch (Exception e) {
            PushLogger.errorMessage("update data failed, by fieldName:" + fieldName + ",value:" + value);
            return 0;
        }
    }

    /**
     * Inserts the whole list in one transaction and returns how many insert calls were made. An
     * empty or null list returns 0 without opening a transaction.
     */
    public static <T extends DbEntity> int insertList(List<T> dataList) {
        int affectRows = 0;
        if (dataList == null || dataList.size() == 0) {
            return 0;
        }

        SQLiteDatabase mDb = null;
        try {
            PushDatabase dbPush = PushDatabase.getInstance();
            mDb = dbPush.getWritableDatabase();
            mDb.beginTransaction();

            String tableName = null;
            for (T data : dataList) {
                // The table name is resolved once from the first entity and reused for the rest,
                // so the list is expected to hold a single entity type.
                if (TextUtils.isEmpty(tableName)) {
                    tableName = data.getDefaultTableName();
                }
                mDb.insert(tableName, null, data.toRecord());
                affectRows++;
            }

            mDb.setTransactionSuccessful();
        } catch (Exception e) {
            PushLogger.forceError("insert data failed!", e);
        } finally {
            if (mDb != null) {
                // endTransaction commits only if setTransactionSuccessful was reached; otherwise
                // every insert of this batch is rolled back.
                mDb.endTransaction();
            }
        }
        return affectRows;
    }

    /**
     * Returns the row id from SQLiteDatabase.insert, which itself reports a failed insert as -1.
     * Null data or an exception gives 0.
     */
    public static <T extends DbEntity> long insert(T data) {
        if (data == null) {
            return 0L;
        }
        try {
            String tableName = data.getDefaultTableName();
            PushDatabase dbHelper = PushDatabase.getInstance();
            SQLiteDatabase mDb = dbHelper.getWritableDatabase();
            ContentValues record = data.toRecord();
            return mDb.insert(tableName, null, record);
        } catch (Exception e) {
            PushLogger.forceError("execute insert data failed!", e);
            return 0;
        }
    }

    /**
     * Counts rows with "select count(1)", optionally filtered by whereClause with bound whereArgs.
     * An empty table name or any failure returns 0, so 0 also signals failure.
     */
    public static long countRecords(String tableName, String whereClause, String[] whereArgs) {
        if (TextUtils.isEmpty(tableName)) {
            PushLogger.errorMessage("Query data failed. Parameter error");
            return 0;
        }
        Cursor cursor = null;
        long rst = 0;
        try {
            PushDatabase dbPush = PushDatabase.getInstance();
            SQLiteDatabase mDb = dbPush.getReadableDatabase();
            if (TextUtils.isEmpty(whereClause)) {
                cursor = mDb.rawQuery("select count(1) from  " + tableName, null);
            } else {
                cursor = mDb.rawQuery("select count(1) from  " + tableName + " where " + whereClause, whereArgs);
            }
            // An aggregate without GROUP BY yields exactly one row, so the first row holds the
            // total; it is read as text and parsed.
            cursor.moveToFirst();
            String count = cursor.getString(0);
            rst = Long.parseLong(count);
        } catch (Exception e) {
            PushLogger.errorMessage("execute count failed.");
        } finally {
            IoUtils.closeQuietly(cursor);
        }
        return rst;
    }

    /**
     * do not invoke this method out side.
     * @param clz the goal class type
     * @param cursor the SQL query cursor
     * @param <T> the goal type, extend from DbEntity
     * @return the ArrayList which is generated from SQL
     */
    private static <T extends DbEntity> List<T> cursorToList(Class<T> clz, Cursor cursor) {
        // Each row is turned into a new clz instance through newInstance, so clz needs an
        // accessible no-argument constructor. A row whose creation or toBean fails is logged and
        // skipped, so the list can be shorter than the cursor count.
        if (cursor == null || clz == null || cursor.isClosed()) {
            return Collections.emptyList();
        }
        // The list is pre-sized from the row count. The cursor is left open here; each caller
        // closes it in its finally block.
        final List<T> rst = new ArrayList<>(cursor.getCount());
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            try {
                T data = clz.newInstance();
                data.toBean(cursor);
                rst.add(data);
            } catch (Exception e) {
                PushLogger.forceError("transCursorToList failed, ", e);
            }
            cursor.moveToNext();
        }
        return rst;
    }

    /**
     * Collects one named column from every row as strings, logging and skipping a row that fails
     * to read.
     */
    private static List<String> cursorToStrings(String columnName, Cursor cursor) {
        if (cursor == null || cursor.isClosed()) {
            return Collections.emptyList();
        }
        final List<String> rst = new ArrayList<>(cursor.getCount());
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            try {
                String value = cursor.getString(cursor.getColumnIndex(columnName));
                rst.add(value);
            } catch (Exception e) {
                PushLogger.forceError("trans cursor to list failed, ", e);
            }
            cursor.moveToNext();
        }
        return rst;
    }

    /**
     * Reads every row of clz's table with no limit. A throwaway instance supplies the table name,
     * so clz must be instantiable even just to query.
     */
    public static <T extends DbEntity> List<T> queryAll(Class<T> clz) {
        if (clz == null) {
            PushLogger.errorMessage("Query data failed. Parameter error");
            return Collections.emptyList();
        }
        Cursor cursor = null;
        try {
            T data = clz.newInstance();
            String tableName = data.getDefaultTableName();
            PushDatabase dbPush = PushDatabase.getInstance();
            SQLiteDatabase mDb = dbPush.getReadableDatabase();
            cursor = mDb.query(tableName, null, null, null, null, null, null, null);
            return cursorToList(clz, cursor);
        } catch (Exception e) {
            PushLogger.errorMessage("execute query all records failed.");
        } finally {
            IoUtils.closeQuietly(cursor);
        }
        return Collections.emptyList();
    }

    /**
     * orderBy and sort are joined with no space: orderBy "time " with sort "DESC" gives "time
     * DESC", but "time" with "DESC" gives "timeDESC". So one of them must carry the space. A limit
     * of 0 passes the check and returns no rows.
     */
    public static <T extends DbEntity> List<T> queryPage(Class<T> clz, String orderBy, String sort, int limit) {
        if (clz == null || TextUtils.isEmpty(orderBy) || TextUtils.isEmpty(sort) || limit < 0) {
            PushLogger.errorMessage("Query data failed. Parameter error");
            return Collections.emptyList();
        }
        Cursor cursor = null;
        try {
            T data = clz.newInstance();
            String tableName = data.getDefaultTableName();
            PushDatabase dbPush = PushDatabase.getInstance();
            SQLiteDatabase mDb = dbPush.getReadableDatabase();
            cursor = mDb.query(tableName, null, null, null, null, null,
                    orderBy + sort, String.valueOf(limit));
            return cursorToList(clz, cursor);
        } catch (Exception e) {
            PushLogger.forceError("Query data failed.", e);
        } finally {
            IoUtils.closeQuietly(cursor);
        }
        return Collections.emptyList();
    }

    /**
     * Runs a caller-written query with no bound arguments and hands each row to toBean of a new
     * clz instance.
     */
    public static <T extends DbEntity> List<T> queryBySql(Class<T> clz, String sql) {
        if (TextUtils.isEmpty(sql) || clz == null) {
            PushLogger.errorMessage("Query data failed. Parameter error");
            return Collections.emptyList();
        }
        Cursor cursor = null;
        try {
            PushDatabase dbPush = PushDatabase.getInstance();
            SQLiteDatabase mDb = dbPush.getReadableDatabase();
            cursor = mDb.rawQuery(sql, null);
            return cursorToList(clz, cursor);
        } catch (Exception e) {
            PushLogger.errorMessage("execute query failed. ");
        } finally {
            IoUtils.closeQuietly(cursor);
        }
        return Collections.emptyList();
    }

    /**
     * Filtered query capped at 1000 rows. selectionArgs must be non-null even when selection has
     * no placeholders; an empty array passes the check.
     */
    public static <T extends DbEntity> List<T> queryByWhere(Class<T> clz, String selection, String[] selectionArgs) {
        if (TextUtils.isEmpty(selection) || selectionArgs == null || clz == null) {
            PushLogger.errorMessage("Query data failed. Parameter error");
            return Collections.emptyList();
        }
        Cursor cursor = null;
        try {
            T data = clz.newInstance();
            String tableName = data.getDefaultTableName();
            PushDatabase dbPush = PushDatabase.getInstance();
            SQLiteDatabase mDb = dbPush.getReadableDatabase();
            String limitStr = String.valueOf(1000);
            cursor = mDb.query(tableName, null, selection, selectionArgs, null,
                    null, null, limitStr);
            return cursorToList(clz, cursor);
        } catch (Exception e) {
            PushLogger.errorMessage("execute query failed.");
        } finally {
            IoUtils.closeQuietly(cursor);
        }
        return Collections.emptyList();
    }


    /**
     * Returns the single matching entity, or null when no rows match, when several match within
     * the 1000-row cap, or on failure. A null result therefore does not separate absence from
     * ambiguity.
     */
    public static <T extends DbEntity> T queryOne(Class<T> clz, String selection, String[] selectionArgs) {
        if (TextUtils.isEmpty(selection) || selectionArgs == null || clz == null) {
            PushLogger.errorMessage("Query data failed. Parameter error");
            return null;
        }
        Cursor cursor = null;
        try {
            T data = clz.newInstance();
            String tableName = data.getDefaultTableName();
            PushDatabase dbPush = PushDatabase.getInstance();
            SQLiteDatabase mDb = dbPush.getReadableDatabase();
            String limitStr = String.valueOf(1000);
            cursor = mDb.query(tableName, null, selection, selectionArgs, null,
                    null, null, limitStr);
            List<T> ret = cursorToList(clz, cursor);
            // Example: if two rows match, size is 2 and null comes back instead of the first row.
            if (ret.size() != 1) {
                return null;
            }
            return ret.get(0);
        } catch (Exception e) {
            PushLogger.errorMessage("execute query failed.");
        } finally {
            IoUtils.closeQuietly(cursor);
        }
        return null;
    }

    /**
     * Deletes the row whose id column equals the entity's primary value; a failure is logged and
     * not reported to the caller.
     */
    public static <T extends DbEntity> void delete(T data) {
        if (data == null) {
            return;
        }
        try {
            String tableName = data.getDefaultTableName();
            PushDatabase dbHelper = PushDatabase.getInstance();
            SQLiteDatabase mDb = dbHelper.getWritableDatabase();
            mDb.delete(tableName, "id = ?", new String[]{data.getPrimaryValue()});
        } catch (Exception e) {
            PushLogger.forceError("delete record failed!", e);
        }
    }

    /**
     * Deletes each entity by id inside one transaction, with the table taken from the first
     * element. If any delete throws, all of them roll back together.
     */
    public static <T extends DbEntity> void deleteList(List<T> dataList) {
        if (dataList == null || dataList.size() == 0) {
            return;
        }
        SQLiteDatabase mDb = null;
        try {
            PushDatabase dbHelper = PushDatabase.getInstance();
            mDb = dbHelper.getWritableDatabase();
            mDb.beginTransaction();
            String tableName = null;
            for (T data : dataList) {
                if (TextUtils.isEmpty(tableName)) {
                    tableName = data.getDefaultTableName();
                }
                mDb.delete(tableName, "id = ?", new String[]{data.getPrimaryValue()});
            }
            mDb.setTransactionSuccessful();
        } catch (Exception e) {
            PushLogger.forceError("batch delete data failed!", e);
        } finally {
            if (mDb != null) {
                mDb.endTransaction();
            }
        }
    }

    /**
     * Returns true when the delete call completes, even if nothing matched. whereArgs must be
     * non-empty, so a clause without placeholders is refused with false.
     */
    public static boolean deleteWhere(String tableName, String whereClause, String[] whereArgs) {
        if (TextUtils.isEmpty(tableName) || TextUtils.isEmpty(whereClause) || whereArgs == null || whereArgs.length == 0) {
            return false;
        }
        try {
            PushDatabase dbHelper = PushDatabase.getInstance();
            SQLiteDatabase mDb = dbHelper.getWritableDatabase();
            mDb.delete(tableName, whereClause, whereArgs);
            return true;
        } catch (Exception e) {
            PushLogger.errorMessage("delete data failed, by whereClause:" + whereClause +
                    ",whereArgs:" + Arrays.toString(whereArgs));
        }
        return false;
    }

    /**
     * Replaces the columns from toRecord on the row whose id equals the entity's primary value.
     */
    public static <T extends DbEntity> void update(T data) {
        if (data == null) {
            return;
        }
        try {
            String tableName = data.getDefaultTableName();
            PushDatabase dbHelper = PushDatabase.getInstance();
            SQLiteDatabase mDb = dbHelper.getWritableDatabase();
            mDb.update(tableName,
                    data.toRecord(),
                    "id = ?",
                    new String[]{data.getPrimaryValue()});
        } catch (Exception e) {
            PushLogger.forceError("update record failed!", e);
        }
    }

    /**
     * Batch form of update, run in one transaction with the table taken from the first element;
     * any exception rolls back every update.
     */
    public static <T extends DbEntity> void updateList(List<T> dataList) {
        if (dataList == null || dataList.size() == 0) {
            return;
        }
        SQLiteDatabase mDb = null;
        try {
            PushDatabase dbHelper = PushDatabase.getInstance();
            mDb = dbHelper.getWritableDatabase();
            mDb.beginTransaction();
            String tableName = null;

            for (T data : dataList) {
                if (TextUtils.isEmpty(tableName)) {
                    tableName = data.getDefaultTableName();
                }
                mDb.update(tableName,
                        data.toRecord(),
                        "id = ?",
                        new String[]{data.getPrimaryValue()});
            }

            mDb.setTransactionSuccessful();
        } catch (Exception e) {
            PushLogger.forceError("batch update data failed!", e);
        } finally {
            if (mDb != null) {
                mDb.endTransaction();
            }
        }
    }

    /**
     * Executes the statements in array order inside one transaction. A statement that throws stops
     * the loop and rolls back those already run.
     */
    public static void execSqlList(String[] sqlList) {
        if (sqlList == null || sqlList.length == 0) {
            return;
        }
        SQLiteDatabase mDb = null;
        try {
            PushDatabase dbHelper = PushDatabase.getInstance();
            mDb = dbHelper.getWritableDatabase();
            mDb.beginTransaction();

            for (String sql : sqlList) {
                mDb.execSQL(sql);
            }

            mDb.setTransactionSuccessful();
        } catch (Exception e) {
            PushLogger.forceError("batch update data sql failed!", e);
        } finally {
            if (mDb != null) {
                mDb.endTransaction();
            }
        }
    }

    /**
     * Runs raw SQL and returns the named column of every row as strings. Bad parameters or a
     * failure give an empty list.
     */
    public static List<String> queryColumn(String columnName, String sql) {
        if (TextUtils.isEmpty(sql) || TextUtils.isEmpty(columnName)) {
            PushLogger.errorMessage("query column data failed, param error");
            return Collections.emptyList();
        }
        Cursor cursor = null;
        try {
            PushDatabase dbHelper = PushDatabase.getInstance();
            SQLiteDatabase mDb = dbHelper.getReadableDatabase();
            cursor = mDb.rawQuery(sql, null);
            return cursorToStrings(columnName, cursor);
        } catch (Exception e) {
            PushLogger.error("query column data failed:", e);
        } finally {
            IoUtils.closeQuietly(cursor);
        }
        return Collections.emptyList();
    }
}
