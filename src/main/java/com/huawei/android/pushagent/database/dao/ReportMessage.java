package com.huawei.android.pushagent.database.dao;

import unnamed.DbEntity;

/**
 * One statistics record waiting for upload: the time in epoch milliseconds, the network type,
 * the event id and its extra text.
 */
public class ReportMessage extends DbEntity {
    private long time;

    private int netType;

    private int eventId;

    private String extra;

    public int getEventId() {
        return this.eventId;
    }

    public String getExtra() {
        return this.extra;
    }

    public int getNetType() {
        return this.netType;
    }

    public long getTime() {
        return this.time;
    }

    public void setEventId(int eventId) {
        this.eventId = eventId;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }

    public void setNetType(int netType) {
        this.netType = netType;
    }

    public void setTime(long time) {
        this.time = time;
    }
}
