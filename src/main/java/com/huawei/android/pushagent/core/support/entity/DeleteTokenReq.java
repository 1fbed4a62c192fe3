/*
 * Carries a client's delete-token call, read from the message body by field name. Only subjectId
 * and userId have setters, so a handler can replace the subject or the user the client sent before
 * it acts.
 */
package com.huawei.android.pushagent.core.support.entity;

import unnamed.Request;
import unnamed.RequestField;

/**
 * Deletes an app's token: deleteType 1 deletes the tokens of all its subjects, any other value the
 * one of subjectId.
 */
public class DeleteTokenReq implements Request {
    @RequestField
    private String pkgName;

    @RequestField
    private String subjectId;

    @RequestField
    private int deleteType;

    @RequestField
    private boolean isMultiSender;

    @RequestField
    private int userId;

    public String getPkgName() {
        return this.pkgName;
    }

    public String getSubjectId() {
        return this.subjectId;
    }

    public void setSubjectId(String subjectId) {
        this.subjectId = subjectId;
    }

    public int getDeleteType() {
        return this.deleteType;
    }

    public boolean isMultiSender() {
        return this.isMultiSender;
    }

    public int getUserId() {
        return this.userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    @Override
    public String toString() {
        // Logs every field, subjectId included, whereas ProfileReq and SubscribeReq leave some
        // fields out.
        return "DeleteTokenReq{pkgName: " + this.pkgName + ",subjectId: " + this.subjectId + ",deleteType: "
            + this.deleteType + ",isMultiSender: " + this.isMultiSender + ",userId: " + this.userId + "}";
    }
}
