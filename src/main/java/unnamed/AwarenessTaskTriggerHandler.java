/*
 * Handles a trigger broadcast for one stored awareness task, found by id, package and user.
 * Unknown or unprocessed tasks are ignored. Otherwise report "33" is broadcast first. The task
 * must then pass canTrigger and a scene permission check before its stored message is delivered
 * and its trigger info recorded. A first trigger marks the task triggered and reports "37" if
 * permission is missing; later triggers without permission just stop.
 */
package unnamed;

import android.content.Intent;
import android.text.TextUtils;

import com.huawei.android.pushagent.PushService;
import com.huawei.android.pushagent.database.dao.WiseTask;

import java.util.ArrayList;
import java.util.List;

public abstract class AwarenessTaskTriggerHandler {
    public static void handleTaskTrigger(Intent intent) {

        if (intent == null || !AvailabilityChecker.isAvailable(PushService.getAppContext())) {
            return;
        }

        String taskId = intent.getStringExtra("taskId");
        String packageName = intent.getStringExtra("packageName");
        int userId = IntUtils.parseInt(intent.getStringExtra("userId"), 0);

        WiseTask task = WiseTaskRouter.findTaskByIdAndPackage(taskId, packageName, userId);
        StringBuilder logBuilder = new StringBuilder(64);
        logBuilder.append("awareness trigger package: ").append(packageName)
                .append(" task id: ").append(taskId);
        PushLogger.info(logBuilder.toString());

        // A task whose processed flag is 0 counts as absent.
        boolean taskExists = task != null && task.getIsProcessed() != 0;
        if (!taskExists) {
            PushLogger.forceWarnMessage("this task id not exist");
            return;
        }

        // The "33" report goes out before canTrigger, so tasks that cannot trigger are still
        // reported.
        AwarenessReportBuilder.sendReportBroadcast(AwarenessReportBuilder.buildTaskReportArray(task, "33"));
        if (!TaskValidator.canTrigger(task)) {
            return;
        }

        // The task is marked triggered before the permission check. A permission failure therefore
        // still counts as the first trigger, and "37" is sent at most once per task.
        if (task.getTriggered() == 0) {
            List<String> taskIds = new ArrayList<>();
            taskIds.add(task.getTaskId());
            WiseTaskRouter.markTriggered(taskIds);
            boolean hasPermission = AwarenessTaskConverter.checkSceneJsonPermission(packageName,
                    task.getBarrierContent(), true);
            if (!hasPermission) {
                AwarenessReportBuilder.sendReportBroadcast(AwarenessReportBuilder.buildTaskReportArray(task, "37"));
                return;
            }
        } else {
            boolean hasPermission = AwarenessTaskConverter.checkSceneJsonPermission(packageName,
                    task.getBarrierContent(), true);
            if (!hasPermission) {
                PushLogger.forceWarnMessage("barrier triggered again but this pkg have no right to display");
                return;
            }
        }

        // The message is sent only when the record returned by findExistingTask has a non-empty
        // msg.
        WiseTask existingTask = WiseTaskRouter.findExistingTask(task);
        boolean taskExistsInDb = existingTask != null && !TextUtils.isEmpty(existingTask.getMsg());
        if (taskExistsInDb) {
            PushMessage pushMessage = WiseTaskManager.buildMsgFromTask(existingTask);
            PushResult pushResult = WiseTaskManager.operateMsg(pushMessage);
            // task was read before markTriggered above, so it still tells a first trigger.
            if (task.getTriggered() == 0) {
                AwarenessReportBuilder.reportErrorInfo(pushMessage, pushResult);
            }
            // The millisecond expiry is divided by 1000 to pass seconds.
            WiseTaskRouter.markTriggeredWithInfo(existingTask.getTaskId(),
                    TaskValidator.buildTriggerInfo(existingTask.getCreateTime(),
                            existingTask.getExpiredTime() / 1000L, existingTask.getTriggerInfo()));
        } else {
            PushLogger.forceWarnMessage("this task not exist when to send to NC");
        }
    }
}
