/*
 * Sends each WiseTask storage call either to the SQL-backed WiseTaskDbOperator or to
 * WiseTaskSpUtils. isDbStorageEnabled makes that choice on every call by reading AppContext's
 * database-support flag. Reads therefore hit the same backend as earlier writes only while that
 * flag stays the same. Many methods return early on empty input, so those backends never see an
 * empty collection. On the non-database path, task lists are reduced to plain id lists through
 * toTaskIds. A few methods take the same selection in two forms, because each backend needs a
 * different one.
 */
package unnamed;

import android.util.ArrayMap;

import com.huawei.android.pushagent.database.dao.LocationTrigger;
import com.huawei.android.pushagent.database.dao.WiseTask;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

public class WiseTaskRouter {
    public static void markProcessed(List<WiseTask> list) {
        // Empty input returns before either backend is touched, so no statement with an empty id
        // list is built.
        if (CollectionUtils.isEmpty(list)) {
            return;
        }
        if (isDbStorageEnabled()) {
            WiseTaskDbOperator.markProcessed(list);
        } else {
            WiseTaskSpUtils.markProcessed(toTaskIds(list));
        }
    }

    public static List<String> getTaskIds(List<WiseTask> list) {
        if (CollectionUtils.isEmpty(list)) {
            return Collections.emptyList();
        }
        if (isDbStorageEnabled()) {
            // The database rows carry only id and taskId, so they are turned into a list of id
            // strings matching what the other backend returns.
            List<WiseTask> resList = WiseTaskDbOperator.getTaskIds(list);
            // A null or empty query result gives an empty list, so callers never receive null.
            if (resList == null || resList.size() == 0) {
                return Collections.emptyList();
            }
            List<String> arrayList = new ArrayList<>(resList.size());
            for (WiseTask wiseTask : resList) {
                arrayList.add(wiseTask.getTaskId());
            }
            return arrayList;
        }
        return WiseTaskSpUtils.getExistingTaskIds(list);
    }

    public static List<WiseTask> getTasksByPackage(String packageName, int userId) {
        if (isDbStorageEnabled()) {
            return WiseTaskDbOperator.getTasksByPackage(packageName, userId);
        }
        return WiseTaskSpUtils.queryTasksByPackage(packageName, userId);
    }

    public static void saveTasks(List<WiseTask> list) {
        if (CollectionUtils.isEmpty(list)) {
            return;
        }
        if (isDbStorageEnabled()) {
            WiseTaskDbOperator.saveTasks(list);
        } else {
            WiseTaskSpUtils.saveTasks(list);
        }
    }

    public static void removeTasks(List<WiseTask> list) {
        if (CollectionUtils.isEmpty(list)) {
            return;
        }
        if (isDbStorageEnabled()) {
            WiseTaskDbOperator.removeTasks(list);
        } else {
            WiseTaskSpUtils.deleteTasksById(toTaskIds(list));
        }
    }

    /**
     * Keeps input order and yields one id per task, with no de-duplication; for example, tasks
     * with ids "a","b","a" give ["a","b","a"].
     */
    private static List<String> toTaskIds(List<WiseTask> list) {
        if (CollectionUtils.isEmpty(list)) {
            return Collections.emptyList();
        }
        List<String> taskIds = new ArrayList<>(list.size());
        for (WiseTask task : list) {
            taskIds.add(task.getTaskId());
        }
        return taskIds;
    }

    public static void markUnprocessed(List<WiseTask> list) {
        if (CollectionUtils.isEmpty(list)) {
            return;
        }
        if (isDbStorageEnabled()) {
            WiseTaskDbOperator.markUnprocessed(list);
        } else {
            WiseTaskSpUtils.markNotProcessedDeleted(toTaskIds(list));
        }
    }

    public static void markTriggered(List<String> list) {
        if (CollectionUtils.isEmpty(list)) {
            return;
        }
        if (isDbStorageEnabled()) {
            WiseTaskDbOperator.markTriggered(list);
        } else {
            WiseTaskSpUtils.markTriggered(list);
        }
    }

    public static LocationTrigger getTrigger(String taskId, String barrierId) {
        if (isDbStorageEnabled()) {
            return WiseTaskDbOperator.getTrigger(taskId, barrierId);
        }
        return WiseTaskSpUtils.queryLocationTrigger(taskId, barrierId);
    }

    public static void markTriggeredWithInfo(String taskId, String triggerInfo) {
        if (isDbStorageEnabled()) {
            WiseTaskDbOperator.markTriggeredWithInfo(taskId, triggerInfo);
        } else {
            WiseTaskSpUtils.updateTriggerInfo(taskId, triggerInfo);
        }
    }

    public static List<WiseTask> queryTasksByMap(ArrayMap<String, WiseTask> arrayMap) {
        // The map is keyed by task id; the database path queries by those keys and ignores the
        // values, while the other backend gets the whole map.
        if (CollectionUtils.isEmpty(arrayMap)) {
            return Collections.emptyList();
        }
        if (isDbStorageEnabled()) {
            List<String> taskIds = new ArrayList<>(arrayMap.size());
            // Example: keys "t1" and "t2" become the list ["t1","t2"], which is then quoted into
            // an "in" clause.
            taskIds.addAll(arrayMap.keySet());
            return WiseTaskDbOperator.queryTasksByTaskIds(taskIds);
        }
        return WiseTaskSpUtils.attachEncryptedMsgs(arrayMap);
    }

    /**
     * sql is used only by the database path and set only by the other one, so callers must pass
     * both describing the same tasks.
     */
    public static List<WiseTask> queryTasksBySql(String sql, Set<String> set) {
        if (isDbStorageEnabled()) {
            return WiseTaskDbOperator.queryTasksBySql(sql);
        }
        return WiseTaskSpUtils.queryTasksByIds(set);
    }

    public static void deleteByDelType(int delType, List<WiseTask> list) {
        // No empty check here; the database side skips empty lists for delTypes 0 and 1, and
        // delType 2 ignores the list.
        if (isDbStorageEnabled()) {
            WiseTaskDbOperator.deleteByDelType(delType, list);
        } else {
            WiseTaskSpUtils.deleteTasksByType(delType, list);
        }
    }

    public static void saveTrigger(String barrierId, String barrierName, String taskId, LocationTrigger locationTrigger) {
        if (isDbStorageEnabled()) {
            WiseTaskDbOperator.saveTrigger(barrierId, barrierName, taskId, locationTrigger);
        } else {
            // This backend gets no LocationTrigger, only the barrier id, name and task id.
            WiseTaskSpUtils.updateBarrier(barrierId, barrierName, taskId);
        }
    }

    public static List<WiseTask> getWeatherTasks(int limit) {
        if (isDbStorageEnabled()) {
            return WiseTaskDbOperator.getWeatherTasks(limit);
        }
        return WiseTaskSpUtils.queryValidWeatherTasks(limit);
    }

    public static void removeTasksByIds(String taskIdList, Set<String> set) {
        // The check uses set even when the database path will use taskIdList, so an empty set
        // skips the delete on both paths.
        if (CollectionUtils.isEmpty(set)) {
            return;
        }
        if (isDbStorageEnabled()) {
            WiseTaskDbOperator.removeTasksByIds(taskIdList);
        } else {
            WiseTaskSpUtils.deleteTasks(set);
        }
    }

    public static WiseTask getTaskById(String taskId) {
        if (isDbStorageEnabled()) {
            return WiseTaskDbOperator.getTaskById(taskId);
        }
        return WiseTaskSpUtils.queryWiseTask(taskId);
    }

    public static long countPendingTasks() {
        if (isDbStorageEnabled()) {
            return WiseTaskDbOperator.countPendingTasks();
        }
        return WiseTaskSpUtils.countTasks();
    }

    public static boolean isDbStorageEnabled() {
        // Read on every call rather than cached, so each operation follows the flag's current
        // value.
        return AppContext.getInstance().isDatabaseSupported();
    }

    public static WiseTask findExistingTask(WiseTask wiseTask) {
        // Looks the task up by its id alone, wrapping it in a one-entry list or map so the same
        // bulk lookups serve a single task.
        List list;
        if (isDbStorageEnabled()) {
            list = new ArrayList(1);
            list.add(wiseTask.getTaskId());
            list = WiseTaskDbOperator.queryTasksByTaskIds(list);
        } else {
            ArrayMap arrayMap = new ArrayMap(1);
            arrayMap.put(wiseTask.getTaskId(), wiseTask);
            list = WiseTaskSpUtils.attachEncryptedMsgs(arrayMap);
        }
        // Zero rows gives null; if several come back, only the first is returned.
        if (list == null || list.size() <= 0) {
            return null;
        }
        return (WiseTask) list.get(0);
    }

    public static WiseTask findTaskByIdAndPackage(String taskId, String packageName, int userId) {
        if (isDbStorageEnabled()) {
            return WiseTaskDbOperator.findTaskByIdAndPackage(taskId, packageName, userId);
        }
        return WiseTaskSpUtils.querySingleTask(taskId, packageName, userId);
    }

    public static List<WiseTask> getPendingTasks() {
        if (isDbStorageEnabled()) {
            return WiseTaskDbOperator.getPendingTasks();
        }
        // Capped at 15, the same limit used by the database query for pending tasks.
        return WiseTaskSpUtils.queryNotProcessedTasks(15);
    }

    public static List<WiseTask> getAllTasks() {
        if (isDbStorageEnabled()) {
            return WiseTaskDbOperator.getAllTasks();
        }
        return WiseTaskSpUtils.queryAllTasks();
    }

    public static List<WiseTask> getExpiredTasks() {
        if (isDbStorageEnabled()) {
            return WiseTaskDbOperator.getExpiredTasks();
        }
        return WiseTaskSpUtils.queryExpiredTasks();
    }
}
