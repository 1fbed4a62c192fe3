package com.huawei.android.pushagent.database.dao;

import unnamed.DbEntity;

/**
 * Stored row for an app launched from a push message. getId reads the id field inherited from
 * DbEntity, and this class has no setter for it.
 */
public class PushMsgLaunchAppInfo extends DbEntity {
    private String biUrl;

    private long createTime;

    private String msgExt;

    private String pkgName;

    public String getBiUrl() {
        return this.biUrl;
    }

    public long getCreateTime() {
        return this.createTime;
    }

    public String getId() {
        return this.id;
    }

    public String getMsgExt() {
        return this.msgExt;
    }

    public String getPkgName() {
        return this.pkgName;
    }

    public void setBiUrl(String biUrl2) {
        this.biUrl = biUrl2;
    }

    public void setCreateTime(long createTime2) {
        this.createTime = createTime2;
    }

    public void setMsgExt(String msgExt2) {
        this.msgExt = msgExt2;
    }

    public void setPkgName(String pkgName2) {
        this.pkgName = pkgName2;
    }
}
