/*
 * Database entity for a launched push message that holds a package name, a creation time, an
 * extension string and a URL. Each field has a getter and a setter, and there is also a getter for
 * the inherited id.
 */
package com.huawei.android.pushagent.database.dao;

import unnamed.DbEntity;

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

    /**
     * Returns the id field inherited from DbEntity. This class has no setter for it.
     */
    public String getId() {
        return this.id;
    }

    public String getMsgExt() {
        return this.msgExt;
    }

    public String getPkgName() {
        return this.pkgName;
    }

    public void setBiUrl(String biUrl) {
        this.biUrl = biUrl;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    public void setMsgExt(String msgExt) {
        this.msgExt = msgExt;
    }

    public void setPkgName(String pkgName) {
        this.pkgName = pkgName;
    }
}
