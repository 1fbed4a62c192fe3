/*
 * Database entity holding three strings, a barrier id, a barrier name and a task id, each with a
 * plain getter and setter and no checks; all three stay null until set.
 */
package com.huawei.android.pushagent.database.dao;

import unnamed.DbEntity;

public class LocationTrigger extends DbEntity {
    private String barrierId;

    private String taskId;

    private String barrierName;

    public String getBarrierId() {
        return barrierId;
    }

    public String getBarrierName() {
        return barrierName;
    }

    public String getTaskId() {
        return taskId;
    }

    public void setBarrierId(String barrierId) {
        this.barrierId = barrierId;
    }

    public void setBarrierName(String barrierName) {
        this.barrierName = barrierName;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }
}
