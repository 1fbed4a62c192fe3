/*
 * Runs the SQL side of WiseTask storage, covering the WiseTask table and the LocationTrigger rows
 * keyed by the same taskId. Most methods format one statement with Locale.ENGLISH and hand it to
 * DbUtils. Other methods pass the call on to WiseTaskSqlBuilder or BarrierUtils. Task-id "in
 * (...)" lists come from WiseTaskManager.joinTaskIds. Removal and reset touch both tables so a
 * task's triggers follow it, and no state is kept between calls.
 */
package unnamed;

import com.huawei.android.pushagent.database.dao.LocationTrigger;
import com.huawei.android.pushagent.database.dao.WiseTask;

import java.util.List;
import java.util.Locale;

public class WiseTaskDbOperator {
    public static void markProcessed(List<WiseTask> list) {
        // Sets isProcessed to 1 on every WiseTask row whose taskId appears in the joined id list;
        // rows not in the table are simply not matched.
        DbUtils.updateBySql(String.format(Locale.ENGLISH, "update WiseTask set isProcessed = 1 where taskId in (%s)", WiseTaskManager.joinTaskIds(list)));
    }

    public static List<WiseTask> getTaskIds(List<WiseTask> list) {
        // Only id and taskId are selected, so the returned WiseTask objects carry just those two
        // fields; callers use it to learn which of the given tasks already have rows.
        return DbUtils.queryBySql(WiseTask.class, String.format(Locale.ENGLISH, "SELECT id,taskId from WiseTask where taskId in (%s)", WiseTaskManager.joinTaskIds(list)));
    }

    public static List<WiseTask> getTasksByPackage(String packageName, int userId) {
        return WiseTaskSqlBuilder.getTasksByPackage(packageName, userId);
    }

    public static void saveTasks(List<WiseTask> list) {
        DbUtils.insertList(list);
    }

    public static void removeTasks(List<WiseTask> list) {
        // The task rows are deleted before their triggers; the id list is rebuilt from the same
        // input, so both statements target the same taskIds.
        DbUtils.execSql(String.format(Locale.ENGLISH, "DELETE FROM  WiseTask where taskId in (%s)", WiseTaskManager.joinTaskIds(list)));
        DbUtils.execSql(String.format(Locale.ENGLISH, "delete from LocationTrigger where taskId in (%s)", WiseTaskManager.joinTaskIds(list)));
    }

    public static void markUnprocessed(List<WiseTask> list) {
        // Besides clearing isProcessed, operType is set to 1, which is how a task is flagged for
        // removal here rather than deleting the row; countPendingTasks then leaves it out.
        DbUtils.updateBySql(String.format(Locale.ENGLISH, "UPDATE WiseTask SET isProcessed=0,operType=1 where taskId in (%s)", WiseTaskManager.joinTaskIds(list)));
    }

    public static void markTriggered(List<String> list) {
        WiseTaskSqlBuilder.markTriggered(list);
    }

    public static List<WiseTask> queryTasksByTaskIds(List<String> list) {
        return WiseTaskSqlBuilder.queryTasksByTaskIds(list);
    }

    public static LocationTrigger getTrigger(String taskId, String barrierId) {
        return BarrierUtils.queryLocationTrigger(taskId, barrierId);
    }

    public static void markTriggeredWithInfo(String taskId, String triggerInfo) {
        WiseTaskSqlBuilder.markTriggeredWithInfo(taskId, triggerInfo);
    }

    // delType 0: by task id, 1: by package name, 2: all tasks
    public static void deleteByDelType(int delType, List<WiseTask> list) {
        // Each valid case resets the matching tasks to isProcessed=0, operType=1 and deletes their
        // LocationTrigger rows; for cases 0 and 1 an empty list does nothing.
        switch (delType) {
            case 0:
                if (!CollectionUtils.isEmpty(list)) {
                    String taskIdList = WiseTaskSqlBuilder.buildIdOrPackageList(list, delType);
                    // Same reset as markUnprocessed, but built from buildIdOrPackageList instead
                    // of joinTaskIds.
                    DbUtils.updateBySql(String.format(Locale.ENGLISH, "UPDATE WiseTask SET isProcessed=0,operType=1 where taskId in (%s)", taskIdList));
                    DbUtils.execSql(String.format(Locale.ENGLISH, "delete from LocationTrigger where taskId in (%s)", taskIdList));
                    return;
                }
                return;
            case 1:
                if (!CollectionUtils.isEmpty(list)) {
                    String packageList = WiseTaskSqlBuilder.buildIdOrPackageList(list, delType);
                    DbUtils.updateBySql(String.format(Locale.ENGLISH, "UPDATE WiseTask SET isProcessed=0,operType=1  where packageName in (%s)", packageList));
                    // The trigger delete finds taskIds through a subquery on packageName; the
                    // update just before does not change packageName, so it still selects the same
                    // tasks.
                    DbUtils.execSql(String.format(Locale.ENGLISH, "delete from LocationTrigger where taskId in (SELECT taskId from WiseTask where packageName in (%s))", packageList));
                    return;
                }
                return;
            case 2:
                // No where clause, so every WiseTask row is reset and the list argument is
                // ignored.
                DbUtils.updateBySql("UPDATE WiseTask SET isProcessed=0,operType=1 ");
                DbUtils.execSql("delete from LocationTrigger");
                return;
            default:
                // An unknown delType only logs; no table is changed.
                PushLogger.forceInfoMessage("not valid delType:" + delType);
                return;
        }
    }

    public static void saveTrigger(String barrierId, String barrierName, String taskId, LocationTrigger locationTrigger) {
        BarrierUtils.updateBarrierName(barrierId, barrierName, taskId, locationTrigger);
    }

    public static List<WiseTask> getWeatherTasks(int limit) {
        return WiseTaskSqlBuilder.getWeatherTasks(limit);
    }

    public static WiseTask getTaskById(String taskId) {
        return BarrierUtils.queryWiseTask(taskId);
    }

    public static List<WiseTask> queryTasksBySql(String sql) {
        // sql must be a complete SQL statement; it runs exactly as given.
        return DbUtils.queryBySql(WiseTask.class, sql);
    }

    public static void removeTasksByIds(String taskIdList) {
        // taskIdList is placed as-is inside "in (...)", so it must already be a comma-separated list of
        // quoted ids.
        DbUtils.execSql(String.format(Locale.ENGLISH, "DELETE FROM  WiseTask where taskId in (%s)", taskIdList));
        // Trigger rows are removed with the same list so none stay behind for deleted tasks.
        DbUtils.execSql(String.format(Locale.ENGLISH, "delete from LocationTrigger where taskId in (%s)", taskIdList));
    }

    public static WiseTask findTaskByIdAndPackage(String taskId, String packageName, int userId) {
        return WiseTaskSqlBuilder.findTaskByIdAndPackage(taskId, packageName, userId);
    }

    public static List<WiseTask> getPendingTasks() {
        return WiseTaskSqlBuilder.getPendingTasks();
    }

    public static List<WiseTask> getAllTasks() {
        return WiseTaskSqlBuilder.getAllTasks();
    }

    public static List<WiseTask> getExpiredTasks() {
        return WiseTaskSqlBuilder.getExpiredTasks();
    }

    public static long countPendingTasks() {
        // Counts rows whose operType is not 1, binding "1" to the placeholder, so tasks reset by
        // markUnprocessed or deleteByDelType are not counted.
        return DbUtils.countRecords(WiseTask.class.getSimpleName(), " operType!=?", new String[]{String.valueOf(1)});
    }
}
