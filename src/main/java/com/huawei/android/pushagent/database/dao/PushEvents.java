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

    public void setEvent(String event2) {
        this.event = event2;
    }

    public void setTimeStamp(long timeStamp2) {
        this.timeStamp = timeStamp2;
    }
}
