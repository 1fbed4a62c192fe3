/*
 * Deletes the stored WiseTasks named in a prepared id list. Before deleting, it broadcasts one
 * report per task, each carrying that task's code from the map.
 */
package unnamed;

import android.text.TextUtils;
import android.util.ArrayMap;

import com.huawei.android.pushagent.database.dao.WiseTask;

import java.util.List;
import java.util.Locale;

import org.json.JSONArray;

public abstract class BarrierDeleteHandler {
    public static void deleteWiseTasks(String taskSql, ArrayMap<String, String> barrierMaps) {
        // taskSql is the quoted, comma-separated id list built by deleteInvalidBarriers, and
        // barrierMaps maps the same ids to report codes ("31" or "32").
        if (!TextUtils.isEmpty(taskSql) && barrierMaps != null && !barrierMaps.isEmpty()) {
            List<WiseTask> tasks = WiseTaskRouter.queryTasksBySql(String.format(Locale.ENGLISH, "SELECT id,taskId,packageName,userId,taskType,operType,appId,msgType,haStorageId,agcStorage,expiredTime,isProcessed,analyticInfo from WiseTask where taskId in (%s)", taskSql), barrierMaps.keySet());
            // No matching rows means the tasks are already gone, so neither a report nor a delete
            // is issued.
            if (tasks == null || tasks.size() == 0) {
                if (PushLogger.isDebugEnabled()) {
                    PushLogger.forceDebug("db already delete tasklist=" + taskSql);
                }
                return;
            }
            JSONArray array = new JSONArray();
            for (WiseTask wiseTask : tasks) {
                array.put(AwarenessReportBuilder.buildTaskReport(wiseTask, barrierMaps.get(wiseTask.getTaskId())));
            }
            // Reports are built from the rows and broadcast before the rows are removed.
            AwarenessReportBuilder.sendReportBroadcast(array);
            WiseTaskRouter.removeTasksByIds(taskSql, barrierMaps.keySet());
        }
    }
}
