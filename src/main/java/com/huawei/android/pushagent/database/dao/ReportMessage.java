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

    public void setEventId(int eventId2) {
        this.eventId = eventId2;
    }

    public void setExtra(String extra2) {
        this.extra = extra2;
    }

    public void setNetType(int netType2) {
        this.netType = netType2;
    }

    public void setTime(long time2) {
        this.time = time2;
    }
}
