/*
 * Provides the single SQLite helper for the push database file, plus the DDL helpers used when its
 * tables are set up or migrated. Each open callback stores the connection it receives in the
 * database field, then runs table initialisation in one transaction. The table, index and column
 * helpers work on that stored connection; the two existence checks open a readable database if
 * none is stored. The rename, drop and column helpers check table names with isValidName before
 * joining them into SQL text.
 */
package unnamed;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.huawei.android.pushagent.PushService;
import com.huawei.android.pushagent.datatype.exception.PushException;

import java.util.Locale;

public class PushDatabase extends SQLiteOpenHelper {


    /**
     * The holder class delays creating the helper until getInstance first touches it, and JVM
     * class initialisation makes that creation happen once.
     */
    static class InstanceHolder {
        private static PushDatabase instance = new PushDatabase(PushService.getAppContext(), "/data/misc/hwpush/push.db");
    }

    private SQLiteDatabase database;

    private PushDatabase(Context context, String databaseName) {
        // Schema version 20: opening a file stored with a different version triggers onUpgrade or
        // onDowngrade.
        super(context, databaseName, null, 20);
    }

    /**
     * Accepts non-empty names of at most 30 characters with no space; for example a 31-character
     * name or "push events" is rejected.
     */
    private boolean isValidName(String name) {
        if (!TextUtils.isEmpty(name) && name.length() <= 30 && !name.contains(" ")) {
            return true;
        }
        return false;
    }

    public static PushDatabase getInstance() {
        return InstanceHolder.instance;
    }

    /**
     * If any step throws, setTransactionSuccessful is skipped, so endTransaction rolls the whole
     * initialisation back. The error is only logged and is not passed to the caller.
     */
    private void initTables(boolean initFirst) {
        try {
            DbTableInitializer initializer = new DbTableInitializer();
            this.database.beginTransaction();
            if (initFirst) {
                initializer.initTables();
            } else {
                initializer.recreateTables();
            }
            this.database.setTransactionSuccessful();
        } catch (Exception e) {
            PushLogger.errorMessage("initTables error");
        } finally {
            if (this.database != null) {
                this.database.endTransaction();
            }
        }
    }

    /**
     * The name is bound as a query parameter against sqlite_master. A query failure is logged and
     * reported as false, the same as a missing table.
     */
    public boolean tableExists(String tableName) {
        Cursor c = null;
        if (!this.isValidName(tableName)) {
            PushLogger.forceWarnMessage(String
                .format(Locale.ENGLISH, "tableName: %s is invalid",
                    tableName.trim()));
            return false;
        }

        boolean ret = false;
        try {
            String sql =
                "select count(1) as c from sqlite_master where type ='table' and name = ?";
            String[] selectionArgs = new String[]{tableName.trim()};
            if (this.database != null) {
                c = this.database.rawQuery(sql, selectionArgs);
            } else {
                c = this.getReadableDatabase().rawQuery(sql, selectionArgs);
            }

            // count(1) yields exactly one row, so the table exists when that count is above 0.
            if (c.moveToNext() && c.getInt(0) > 0) {
                ret = true;
            }
        } catch (Exception e) {
            PushLogger.forceWarnMessage(String
                .format(Locale.ENGLISH, "query tableName: %s failed", tableName.trim()));
        } finally {
            IoUtils.closeQuietly(c);
        }

        return ret;
    }

    /**
     * Renames the table to the same name prefixed with _temp_, which dropTempTable removes by the
     * same rule. Invalid names and SQL failures both surface as PushException.
     */
    public void renameTable(String tableName) throws PushException {

        if (!this.isValidName(tableName)) {
            throw new PushException(String
                .format(Locale.ENGLISH, "tableName: %s is invalid",
                    tableName.trim()));
        }

        try {
            // Identifiers can't be bound as parameters, so the checked name is concatenated into
            // the statement.
            String sql =
                " ALTER TABLE " + tableName + " RENAME TO _temp_" + tableName;
            this.database.execSQL(sql);
        } catch (SQLException | IllegalStateException e) {
            PushLogger.errorMessage("modifyTableName fail");
            throw new PushException(String
                .format(Locale.ENGLISH, "modify tableName: %s name failed",
                    tableName.trim()));
        }

    }

    /**
     * Unlike renameTable, invalid names and failures are only logged, so callers get no signal
     * that the drop did not happen.
     */
    public void dropTable(String tableName) {

        if (!this.isValidName(tableName)) {
            PushLogger.errorMessage(String
                .format(Locale.ENGLISH, "tableName: %s is invalid",
                    tableName.trim()));
        } else {
            try {
                String sql = " DROP TABLE " + tableName;
                this.database.execSQL(sql);
            } catch (Exception e) {
                PushLogger
                    .forceError(String.format(Locale.ENGLISH, "delete tableName: %s failed", tableName), e);
            }
        }

    }

    public void dropTempTable(String tableName) {

        if (!this.isValidName(tableName)) {
            PushLogger.errorMessage(String
                .format(Locale.ENGLISH, "tableName: %s is invalid",
                    tableName.trim()));
        } else {
            try {
                String sql = " DROP TABLE _temp_" + tableName;
                this.database.execSQL(sql);
            } catch (Exception e) {
                PushLogger
                    .forceError(String.format(Locale.ENGLISH, "delete temp tableName: %s failed", tableName), e);
            }
        }

    }

    /**
     * Any failure is rethrown as PushException without the original exception attached.
     */
    public void executeSql(String sql) throws PushException {
        try {
            this.database.execSQL(sql);
        } catch (Exception e) {
            PushLogger.errorMessage("executeSQL error");
            throw new PushException("execute sql failed");
        }
    }

    /**
     * Column names come from the query's result metadata, so they are returned even when the table
     * is empty. The ORDER BY needs an id column; without one the query fails and a PushException
     * is thrown.
     */
    public String[] getColumnNames(String tableName) throws PushException {

        if (!this.isValidName(tableName)) {
            throw new PushException(String
                .format(Locale.ENGLISH, "tableName: %s is invalid",
                    tableName.trim()));
        }

        Cursor cursor = null;
        try {
            String sql =
                " select * from " + tableName + " order by id asc LIMIT 1";
            cursor = this.database.rawQuery(sql, null);
            cursor.moveToNext();
            return cursor.getColumnNames();
        } catch (Exception e) {
            PushLogger.errorMessage("getColumnNames error");
            throw new PushException(String
                .format(Locale.ENGLISH, "get new tableName: %s column names failed",
                    tableName.trim()));
        } finally {
            IoUtils.closeQuietly(cursor);
        }

    }

    /**
     * Same sqlite_master lookup as tableExists, but for indexes. The name is not run through
     * isValidName, and any error gives false.
     */
    public boolean indexExists(String indexName) {
        Cursor cursor = null;
        boolean exists = false;
        try {
            String sql =
                "select count(1) as c from sqlite_master where type ='index' and name = ?";
            String[] selectionArgs = new String[]{indexName.trim()};
            if (this.database != null) {
                cursor = this.database.rawQuery(sql, selectionArgs);
            } else {
                cursor = this.getReadableDatabase().rawQuery(sql, selectionArgs);
            }

            if (cursor.moveToNext() && cursor.getInt(0) > 0) {
                exists = true;
            }
        } catch (Exception e) {
            PushLogger
                .errorMessage(String.format(Locale.ENGLISH, "query tableName: %s failed", indexName.trim()));
        } finally {
            IoUtils.closeQuietly(cursor);
        }

        return exists;
    }

    /**
     * Does nothing when the index name or column list is empty, or when the index already exists.
     * Otherwise it runs "create unique index <name> on <table>(<columns>)", logging rather than
     * throwing on failure.
     */
    public void createUniqueIndex(String tableName, String indexName, String indexString) {
        if (!TextUtils.isEmpty(indexName) && (!TextUtils.isEmpty
            (indexString))) {
            if (this.indexExists(indexName)) {
                PushLogger.forceDebug("indexName:" + indexName + " is exist.");
                return;
            }

            try {
                StringBuilder buff = new StringBuilder(128);
                buff.append("create unique index ").append
                        (indexName).append(" on ").append(tableName).append
                        ("(").append(indexString).append(")");
                this.database.execSQL(buff.toString());
            } catch (Exception e) {
                PushLogger
                    .forceError(String.format(Locale.ENGLISH, "insert unique index: %s failed", indexName), e);
            }
        }
    }

    /**
     * A new file runs initTables(false), which calls recreateTables, while upgrades and downgrades
     * pass true and call initTables. Each callback stores db first so the helpers above use this
     * connection.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        this.database = db;
        this.initTables(false);
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        this.database = db;
        this.initTables(true);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        this.database = db;
        this.initTables(true);
    }
}
