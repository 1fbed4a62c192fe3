/*
 * Database entity recording a package name, subject id, user id and creation time. The class has
 * no setters, so values come from the four-argument constructor.
 */
package com.huawei.android.pushagent.database.dao;

import unnamed.DbEntity;

public class Receipt extends DbEntity {
    private long createTime;

    /**
     * Defaults to empty, so the no-argument constructor yields "" here rather than null. The
     * four-argument constructor overwrites it, even with null.
     */
    private String pkgName = "";

    private String subjectId = "";

    private int userId;

    public Receipt(String pkgName, String subjectId, int userId, long createTime) {
        this.pkgName = pkgName;
        this.subjectId = subjectId;
        this.userId = userId;
        this.createTime = createTime;
    }

    public Receipt() {
    }

    public long getCreateTime() {
        return this.createTime;
    }

    public String getPkgName() {
        return this.pkgName;
    }

    public String getSubjectId() {
        return this.subjectId;
    }

    public int getUserId() {
        return this.userId;
    }
}
