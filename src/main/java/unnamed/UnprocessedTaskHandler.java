/*
 * Processes all tasks still pending. They are split by type and operation, awareness-type tasks
 * are sent to the awareness side, and scene-type tasks go to sendLbsRecordList. Delete operations
 * are removed, and every other kept task is marked processed. The awareness alarm is rescheduled
 * only when any pending task existed.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;

import com.huawei.android.pushagent.database.dao.WiseTask;

import java.util.ArrayList;
import java.util.List;

public class UnprocessedTaskHandler extends PushActionProcessor {

    private void processTaskLists(List<WiseTask> tasks) {
        List<WiseTask> awarenessTasks = new ArrayList<>();
        List<WiseTask> sceneTasks = new ArrayList<>();
        List<WiseTask> deleteTasks = new ArrayList<>();
        List<WiseTask> otherTasks = new ArrayList<>();

        splitTasksByType(tasks, awarenessTasks, sceneTasks, deleteTasks, otherTasks);

        AwarenessTaskConverter.sendTasksToAwareness(awarenessTasks);
        AwarenessTaskParser.sendLbsRecordList(sceneTasks);
        processDeleteTasks(deleteTasks);
        processOtherTasks(otherTasks);
    }

    private void processOtherTasks(List<WiseTask> otherTasks) {
        WiseTaskRouter.markProcessed(otherTasks);
    }

    private void processDeleteTasks(List<WiseTask> deleteTasks) {
        WiseTaskRouter.removeTasks(deleteTasks);
    }

    // Expired tasks are skipped unless they are delete operations (operType 1).
    private void splitTasksByType(List<WiseTask> tasks, List<WiseTask> awarenessTasks,
            List<WiseTask> sceneTasks, List<WiseTask> deleteTasks, List<WiseTask> otherTasks) {

        for (WiseTask task : tasks) {
            int taskOperType = task.getOperType();
            // Example: a non-delete task that expired a minute ago is skipped, so it is neither
            // sent nor marked processed and stays pending.
            if (taskOperType != 1 && task.getExpiredTime() < System.currentTimeMillis()) {
                continue;
            }
            // The type checks do not depend on the operation. A delete task of type 1 is both sent
            // to awareness and removed, while a type other than 0 or 1 lands only in the delete or
            // other list.
            if (task.getTaskType() == 1) {
                awarenessTasks.add(task);
            }

            if (task.getTaskType() == 0) {
                sceneTasks.add(task);
            }

            if (taskOperType == 1) {
                deleteTasks.add(task);
            } else {
                otherTasks.add(task);
            }
        }
    }

    @Override
    public void process(Context ctx, Intent intent) {
        PushLogger.info("start process not processed tasks");
        List<WiseTask> pendingTasks = WiseTaskRouter.getPendingTasks();
        boolean hasPendingTasks = (pendingTasks != null && !pendingTasks.isEmpty());
        if (hasPendingTasks) {
            PushLogger.forceDebug("not processed wise task size " + pendingTasks.size());
            processTaskLists(pendingTasks);
            WiseTaskManager.scheduleAwarenessAlarm();
        }
        PushLogger.forceInfoMessage("end process not processed tasks");
    }
}
