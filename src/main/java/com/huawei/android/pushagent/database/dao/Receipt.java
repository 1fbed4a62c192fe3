package com.huawei.android.pushagent.database.dao;

import unnamed.DbEntity;

/**
 * Values can only be set through the constructor. There are no setters, so a row's values stay
 * fixed once it is built.
 */
public class Receipt extends DbEntity {
    private long createTime;

    private String pkgName = "";

    private String subjectId = "";

    private int userId;

    public Receipt(String pkgName2, String subjectId2, int userId2, long createTime2) {
        this.pkgName = pkgName2;
        this.subjectId = subjectId2;
        this.userId = userId2;
        this.createTime = createTime2;
    }

    /**
     * Leaves pkgName and subjectId as empty strings rather than null.
     */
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
