/*
 * Builds and runs the WiseTask SQL that needs string values or time filters. Every string is
 * embedded as a quoted literal after escapeQuotes doubles its single quotes. Numbers and
 * timestamps are formatted with %d under Locale.ENGLISH, so the digits stay ASCII. Each query
 * selects its own column list, so the returned WiseTask objects hold only those fields. Expiry
 * filters compare expiredTime with System.currentTimeMillis() read at call time.
 */
package unnamed;

import com.huawei.android.pushagent.database.dao.WiseTask;

import java.util.List;
import java.util.Locale;

public abstract class WiseTaskSqlBuilder {
    public static List<WiseTask> getTasksByPackage(String packageName, int userId) {
        // packageName is quoted and escaped while userId goes in as a number; columns such as msg
        // and barrierContent are not loaded.
        return DbUtils.queryBySql(WiseTask.class, String.format(Locale.ENGLISH, "SELECT id,taskId,packageName,userId,taskType,operType,appId,msgType,haStorageId,agcStorage,expiredTime,triggered,analyticInfo from WiseTask where packageName='%s' and userId =%d", escapeQuotes(packageName), userId));
    }

    public static void markTriggered(List<String> taskIds) {
        // Marks every listed task as triggered in one statement; the id list is quoted by
        // getSplitString.
        DbUtils.updateBySql(String.format(Locale.ENGLISH, "update WiseTask set triggered = 1 where taskId in (%s)", getSplitString(taskIds)));
    }

    public static List<WiseTask> queryTasksByTaskIds(List<String> taskIds) {
        return DbUtils.queryBySql(WiseTask.class, String.format(Locale.ENGLISH, "select * from WiseTask where taskId in (%s)", getSplitString(taskIds)));
    }

    // Builds a comma separated list of quoted values for an SQL "in" clause
    private static String getSplitString(List<String> list) {
        // i tells the first element apart, so commas go only between items; for example,
        // ["a","b'c"] becomes 'a','b''c' and an empty list gives "".
        int i = 0;
        StringBuilder stringBuilder = new StringBuilder(64);
        for (String str : list) {
            if (i == 0) {
                stringBuilder.append("'");
            } else {
                stringBuilder.append(",'");
            }
            stringBuilder.append(escapeQuotes(str)).append("'");
            i++;
        }
        return stringBuilder.toString();
    }

    // Doubles single quotes so a value stays inside its SQL string literal
    private static String escapeQuotes(String value) {
        // Example: it's becomes it''s; null stays null.
        return value == null ? null : value.replace("'", "''");
    }

    public static void markTriggeredWithInfo(String taskId, String triggerInfo) {
        DbUtils.updateBySql(String.format(Locale.ENGLISH, "update WiseTask set triggered = 1,triggerInfo='%s' where taskId = '%s'", escapeQuotes(triggerInfo), escapeQuotes(taskId)));
    }

    public static List<WiseTask> getWeatherTasks(int limit) {
        // Selects only taskType 1 rows that have non-empty weatherContent and have not expired at
        // call time, capped at limit rows.
        return DbUtils.queryBySql(WiseTask.class, String.format(Locale.ENGLISH, "select id,taskId,packageName,userId,taskType,operType,appId,haStorageId, weatherContent,createTime,maxTimes,days,times,expiredTime,triggerInfo,agcStorage,triggered from WiseTask where taskType = 1 and weatherContent != \"{}\" and expiredTime > %d limit %d", System.currentTimeMillis(), limit));
    }

    public static void markTriggered(String taskId) {
        // Single-id form of markTriggered, with the id quoted as one literal.
        DbUtils.updateBySql(String.format(Locale.ENGLISH, "update WiseTask set triggered = 1 where taskId = '%s'", escapeQuotes(taskId)));
    }

    // type 0 lists task ids, type 1 lists package names
    public static String buildIdOrPackageList(List<WiseTask> tasks, int type) {
        // Example: tasks with ids t1 and t2 and type 0 give 't1','t2'; a type other than 0 or 1
        // yields '' for each task.
        StringBuilder stringBuilder = new StringBuilder(64);
        for (int i = 0; i < tasks.size(); i++) {
            if (i == 0) {
                stringBuilder.append("'");
            } else {
                stringBuilder.append(",'");
            }
            if (type == 0) {
                stringBuilder.append(escapeQuotes(tasks.get(i).getTaskId()));
            }
            if (type == 1) {
                stringBuilder.append(escapeQuotes(tasks.get(i).getPackageName()));
            }
            stringBuilder.append("'");
        }
        return stringBuilder.toString();
    }

    public static List<WiseTask> getPendingTasks() {
        // Pending means isProcessed=0 and either taskType 0, or taskType 1 with operType 1, or
        // taskType 1 with operType 0 and barrierContent other than "{}"; at most 15 rows.
        return DbUtils.queryBySql(WiseTask.class, "SELECT id,taskId,packageName,userId,taskType,operType,appId,msgType,haStorageId,agcStorage,expiredTime,barrierGroupId,barrierContent from WiseTask where isProcessed = 0 and ((taskType=0 ) or (taskType=1 and ((operType=0 and barrierContent!=\"{}\") or operType=1))) limit 15");
    }

    public static List<WiseTask> getAllTasks() {
        // Returns at most 1000 rows, with no ordering given.
        return DbUtils.queryBySql(WiseTask.class, "SELECT id,taskId,packageName,userId,taskType,operType,appId,msgType,haStorageId,agcStorage,expiredTime,triggered,analyticInfo from WiseTask limit 1000");
    }

    public static List<WiseTask> getExpiredTasks() {
        // A task counts as expired only when expiredTime is strictly below the current time; this
        // query loads more columns than the others, including msg and token.
        return DbUtils.queryBySql(WiseTask.class, String.format(Locale.ENGLISH, "select id,taskId,packageName,userId,taskType,operType,appId,msgType,haStorageId,agcStorage,expiredTime,maxTimes,days,times,barrierGroupId,createTime,needBarrierName,expiredPolicy,isProcessed,analyticInfo,barrierContent,weatherContent,triggered,msg,token from WiseTask where expiredTime < %d", System.currentTimeMillis()));
    }

    public static WiseTask findTaskByIdAndPackage(String taskId, String packageName, int userId) {
        List<WiseTask> tasks = DbUtils.queryBySql(WiseTask.class, String.format(Locale.ENGLISH, "SELECT id,taskId,packageName,userId,taskType,operType,appId,msgType,haStorageId,expiredTime,expiredPolicy,isProcessed,analyticInfo,triggered,barrierContent,weatherContent,createTime,maxTimes,days,times,expiredTime,triggerInfo from WiseTask where taskId = '%s' and packageName = '%s' and userId = %d", escapeQuotes(taskId), escapeQuotes(packageName), userId));
        // Returns a task only when exactly one row matches; zero rows or several rows both give
        // null.
        return (tasks == null || tasks.size() != 1) ? null : tasks.get(0);
    }
}
