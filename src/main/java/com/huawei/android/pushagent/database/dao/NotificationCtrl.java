/*
 * Database entity holding per-package notification control data: an expiry and an update time as
 * longs, a liveRight string, and five int settings for message count, category, message control,
 * quota and style. Each getter and setter passes its value through unchanged, with no range
 * checks.
 */
package com.huawei.android.pushagent.database.dao;

import unnamed.DbEntity;

public class NotificationCtrl extends DbEntity {
    /**
     * expireTime and updateTime are raw longs; this class fixes no unit and never compares them.
     */
    private long expireTime;
    private String pkgName;
    private String liveRight;
    private int msgCnt;
    private int category;
    private int msgCtrl;
    private int quota;
    private int style;
    private long updateTime;

    public int getCategory() {
        return category;
    }

    public long getExpireTime() {
        return expireTime;
    }

    public String getLiveRight() {
        return liveRight;
    }

    public int getMsgCnt() {
        return msgCnt;
    }

    public int getMsgCtrl() {
        return msgCtrl;
    }

    public String getPkgName() {
        return pkgName;
    }

    public int getQuota() {
        return quota;
    }

    public int getStyle() {
        return style;
    }

    public long getUpdateTime() {
        return updateTime;
    }

    public void setCategory(int category) {
        this.category = category;
    }

    public void setExpireTime(long expireTime) {
        this.expireTime = expireTime;
    }

    public void setLiveRight(String liveRight) {
        this.liveRight = liveRight;
    }

    public void setMsgCnt(int msgCnt) {
        this.msgCnt = msgCnt;
    }

    public void setPkgName(String pkgName) {
        this.pkgName = pkgName;
    }

    public void setQuota(int quota) {
        this.quota = quota;
    }

    public void setStyle(int style) {
        this.style = style;
    }

    public void setUpdateTime(long updateTime) {
        this.updateTime = updateTime;
    }
}
