/*
 * Request entity for a package and user, with an operation code meant to hold one of the two
 * constants declared here. operation and userId start at 0, so an untouched request carries
 * OPERATION_ENABLE_NOTIFICATION_SWITCH and user 0.
 */
package com.huawei.android.pushagent.core.support.entity;

import unnamed.RequestField;
import unnamed.Request;

public class EnableNotificationReq implements Request {
    public static final int OPERATION_ENABLE_NOTIFICATION_SWITCH = 0;
    public static final int OPERATION_QUERY_APP_NOTIFICATION_SWITCH = 1;
    @RequestField
    private String pkgName;

    @RequestField
    private int operation = 0;

    @RequestField
    private int userId = 0;

    public int getOperation() {
        return operation;
    }

    public String getPackageName() {
        return pkgName;
    }

    public int getUserId() {
        return userId;
    }

    public void setOperation(int operation) {
        this.operation = operation;
    }

    public void setPackageName(String pkgName) {
        this.pkgName = pkgName;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    /**
     * Prints the operation under the label requestCode and leaves userId out, so two requests for
     * different users print the same text.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(64);
        sb.append("EnableNotificationReq{ pkg:").append(this.pkgName).append(" requestCode:").append(this.operation)
            .append("}");
        return sb.toString();
    }
}
