/*
 * Carries a notification switch call read from the body by field name. Only userId has a setter,
 * so a handler can replace the user the client sent.
 */
package com.huawei.android.pushagent.core.support.entity;

import unnamed.Request;
import unnamed.RequestField;

/**
 * Turns an app's notifications on or off for one user.
 */
public class EnableNotifyReq implements Request {
    @RequestField
    private String packageName;

    @RequestField
    private boolean enable;

    @RequestField
    private int userId;

    public String getPackageName() {
        return this.packageName;
    }

    public boolean isEnable() {
        return this.enable;
    }

    public int getUserId() {
        return this.userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    @Override
    public String toString() {
        return "EnableNotifyReq{pkgName: " + this.packageName + ",enable: " + this.enable + ",userId: " + this.userId
            + "}";
    }
}
