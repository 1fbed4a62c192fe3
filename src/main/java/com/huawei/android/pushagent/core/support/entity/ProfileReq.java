package com.huawei.android.pushagent.core.support.entity;

import unnamed.Request;
import unnamed.RequestField;

/**
 * A profile operation: 0 add, 1 delete, 2 account login, 3 account logout. userId is text, since
 * the profile store keeps it as two digits.
 */
public class ProfileReq implements Request {
    @RequestField
    private int operation;

    @RequestField
    private int type;

    @RequestField
    private String pkgName;

    @RequestField
    private String subjectId;

    @RequestField
    private String profileId;

    @RequestField
    private String userId;

    @RequestField
    private String hmsOpenId;

    public int getOperation() {
        return this.operation;
    }

    public int getType() {
        return this.type;
    }

    public String getPkgName() {
        return this.pkgName;
    }

    public String getSubjectId() {
        return this.subjectId;
    }

    public String getProfileId() {
        return this.profileId;
    }

    public String getUserId() {
        return this.userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getHmsOpenId() {
        return this.hmsOpenId;
    }

    /**
     * The profile id and open id are left out.
     */
    @Override
    public String toString() {
        return "ProfileReq{operation: " + this.operation + ",type: " + this.type + ",pkgName: " + this.pkgName
            + ",subjectId: " + this.subjectId + ",userId: " + this.userId + "}";
    }
}
