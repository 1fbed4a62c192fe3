/*
 * Creates the push database tables for every entity in getAllTables, either keeping old rows or
 * discarding some. initTables handles an existing table by renaming it, creating it anew from the
 * entity's schema, copying matching columns back from the table named "_temp_" plus the original
 * name, and dropping that temp table; an absent table is just created, and both branches then add
 * the unique index. recreateTables drops the tables from getTablesToDelete and creates whatever is
 * missing, logging failures instead of throwing. All SQL goes through the PushDatabase singleton
 * held in dbHelper.
 */
package unnamed;

import com.huawei.android.pushagent.database.dao.AppConsent;
import com.huawei.android.pushagent.database.dao.CampaignMsg;
import com.huawei.android.pushagent.database.dao.FormReceipt;
import com.huawei.android.pushagent.database.dao.HistoryMsgBean;
import com.huawei.android.pushagent.database.dao.LiveInfo;
import com.huawei.android.pushagent.database.dao.LiveReportInfo;
import com.huawei.android.pushagent.database.dao.LocationTrigger;
import com.huawei.android.pushagent.database.dao.NotificationCtrl;
import com.huawei.android.pushagent.database.dao.NotificationSwitch;
import com.huawei.android.pushagent.database.dao.Profile;
import com.huawei.android.pushagent.database.dao.PushEvents;
import com.huawei.android.pushagent.database.dao.PushMsgLaunchAppInfo;
import com.huawei.android.pushagent.database.dao.Receipt;
import com.huawei.android.pushagent.database.dao.ReportMessage;
import com.huawei.android.pushagent.database.dao.SenderInfo;
import com.huawei.android.pushagent.database.dao.SenderInfoBackup;
import com.huawei.android.pushagent.database.dao.TransMessage;
import com.huawei.android.pushagent.database.dao.UpStreamMessage;
import com.huawei.android.pushagent.database.dao.WiseTask;
import com.huawei.android.pushagent.database.dao.ZoneMessage;
import com.huawei.android.pushagent.datatype.exception.PushException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class DbTableInitializer {

    /**
     * Shared database helper, obtained once at construction and used by every step below.
     */
    private PushDatabase dbHelper;

    public DbTableInitializer() {
        this.dbHelper = PushDatabase.getInstance();
    }

    /**
     * Builds "INSERT INTO name SELECT list FROM _temp_name", so rows in the renamed copy move into
     * the new table by position. Each failing step (reading either column list, building the list
     * or executing) becomes a PushException, which initTables then rethrows with the table name.
     */
    private void copyDataFromTemp(String targetName) throws PushException {
        StringBuilder sb = new StringBuilder(256);
        sb.append(" INSERT INTO ").append(targetName);
        sb.append(" SELECT ");
        String[] targetColumns;
        try {
            targetColumns = this.dbHelper.getColumnNames(targetName);
        } catch (Exception e) {
            throw new PushException(String.format(Locale.ENGLISH, "get table %s column names failed", targetName.trim()));
        }
        String[] tempColumns;
        try {
            tempColumns = this.dbHelper.getColumnNames("_temp_" + targetName);
        } catch (Exception e) {
            throw new PushException(String.format(Locale.ENGLISH, "get temp table %s column names failed", targetName.trim()));
        }
        String sql = buildInsertColumns(targetColumns, tempColumns);
        if (sql == null) {
            throw new PushException("insert data sql is null");
        }
        sb.append(sql);
        sb.append(" FROM ").append("_temp_").append(targetName);
        try {
            this.dbHelper.executeSql(sb.toString());
        } catch (Exception e) {
            throw new PushException("insertData mDbHelper.executeSQL error");
        }
    }

    /**
     * Returns the select list in the target table's column order, which a positional INSERT ...
     * SELECT needs. It returns null when the target has no columns or the temp list is null.
     * Example: target id,msg,ts with temp id,msg gives id,msg,""; a column found only in the temp
     * table is not selected, so its data is dropped.
     */
    private String buildInsertColumns(String[] targetColumns, String[] tempColumns) {
        if (targetColumns == null || targetColumns.length <= 0 || tempColumns == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(256);
        List<String> tempColumnList = Arrays.asList(tempColumns);
        for (int i = 0; i < targetColumns.length; i++) {
            String column = targetColumns[i];
            // columns the temp table lacks are filled with an empty string
            if (!tempColumnList.contains(column)) {
                column = "\"\"";
            }
            sb.append(column);
            // The separator goes only between items, so a one-column target yields just that name.
            if (i != targetColumns.length - 1) {
                sb.append(",");
            }
        }
        return sb.toString();
    }

    /**
     * Lists the tables whose rows recreateTables throws away by dropping them; it holds one
     * entity.
     */
    private List<DbEntity> getTablesToDelete() {
        List<DbEntity> tables = new ArrayList<>(1);
        tables.add(new TransMessage());
        return tables;
    }

    /**
     * Master list of the twenty entities that both init paths manage; an entity added here gets
     * its table created or migrated. The initial capacity matches that count.
     */
    private List<DbEntity> getAllTables() {
        List<DbEntity> entityList = new ArrayList<>(20);
        entityList.add(new TransMessage());
        entityList.add(new PushEvents());
        entityList.add(new ReportMessage());
        entityList.add(new UpStreamMessage());
        entityList.add(new WiseTask());
        entityList.add(new LocationTrigger());
        entityList.add(new ZoneMessage());
        entityList.add(new Profile());
        entityList.add(new SenderInfo());
        entityList.add(new SenderInfoBackup());
        entityList.add(new NotificationSwitch());
        entityList.add(new CampaignMsg());
        entityList.add(new Receipt());
        entityList.add(new PushMsgLaunchAppInfo());
        entityList.add(new AppConsent());
        entityList.add(new HistoryMsgBean());
        entityList.add(new FormReceipt());
        entityList.add(new LiveInfo());
        entityList.add(new NotificationCtrl());
        entityList.add(new LiveReportInfo());
        return entityList;
    }

    /**
     * Migrates each table in list order and stops at the first failure with a PushException, so
     * tables earlier in the list are already migrated.
     */
    public void initTables() throws PushException {
        List<DbEntity> entityList = getAllTables();
        for (DbEntity table : entityList) {
            String defaultTableName = table.getDefaultTableName();
            if (this.dbHelper.tableExists(defaultTableName)) {
                // Renaming first frees the default name, so the current schema can be created
                // under it while the old rows wait in the temp copy.
                this.dbHelper.renameTable(defaultTableName);
                try {
                    String createSql = table.getTableScheme();
                    this.dbHelper.executeSql(createSql);
                    copyDataFromTemp(defaultTableName);
                    // The temp table is dropped only after the copy succeeds; any exception inside
                    // this block becomes a PushException naming the table.
                    this.dbHelper.dropTempTable(defaultTableName);
                } catch (Exception e) {
                    throw new PushException(String.format(Locale.ENGLISH, "table exist, init table tableName: %s failed", defaultTableName.trim()));
                }
            } else {
                try {
                    String createSql = table.getTableScheme();
                    this.dbHelper.executeSql(createSql);
                } catch (Exception e) {
                    throw new PushException(String.format(Locale.ENGLISH, "table is not exist, init table tableName: %s failed", defaultTableName.trim()));
                }
            }
            // Runs for both branches once the table exists under its default name, using the
            // entity's index name and columns.
            this.dbHelper.createUniqueIndex(defaultTableName, table.getUniqueName(), table.getUniqueIndex());
        }
        PushLogger.forceInfoMessage("init tables with old data success.");
        entityList.clear();
    }

    /**
     * Drops the listed tables, then creates every missing table from the master list with its
     * unique index. Each table's failure is caught and logged, so the loop goes on to the next
     * table.
     */
    public void recreateTables() {
        List<DbEntity> tablesToDelete = getTablesToDelete();
        for (DbEntity table : tablesToDelete) {
            String defaultTableName = table.getDefaultTableName();
            try {
                // A failed drop is only logged; the table then still exists, and the create loop
                // below leaves it as it was.
                if (this.dbHelper.tableExists(defaultTableName)) {
                    this.dbHelper.dropTable(defaultTableName);
                }
            } catch (Exception e) {
                PushLogger.errorMessage("delete table fail");
            }
        }
        tablesToDelete.clear();
        List<DbEntity> allTables = getAllTables();
        for (DbEntity table : allTables) {
            try {
                String defaultTableName = table.getDefaultTableName();
                // Existing tables are kept as they are, schema included; only absent ones, such as
                // the one just dropped, are created.
                if (!this.dbHelper.tableExists(defaultTableName)) {
                    String createSql = table.getTableScheme();
                    this.dbHelper.executeSql(createSql);
                    this.dbHelper.createUniqueIndex(defaultTableName, table.getUniqueName(), table.getUniqueIndex());
                }
            } catch (PushException ex) {
                PushLogger.errorMessage(String.format(Locale.ENGLISH, "create table %s failed.", table.getDefaultTableName()));
            } catch (Exception e) {
                PushLogger.errorMessage(String.format(Locale.ENGLISH, "create table %s failed", table.getDefaultTableName()));
            }
        }
        PushLogger.forceInfoMessage("init tables with drop data success.");
        allTables.clear();
    }
}
