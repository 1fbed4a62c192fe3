package com.huawei.android.pushagent.database.dao;

import unnamed.DbEntity;

/**
 * One recorded push event: the time in epoch milliseconds and the text "type|content".
 */
public class PushEvents extends DbEntity {
    private long timeStamp;

    private String event;

    public String getEvent() {
        return this.event;
    }

    public long getTimeStamp() {
        return this.timeStamp;
    }

    public void setEvent(String event) {
        this.event = event;
    }

    public void setTimeStamp(long timeStamp) {
        this.timeStamp = timeStamp;
    }
}
