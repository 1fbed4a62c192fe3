/*
 * Request entity naming a package, a user id and a consent flag, each marked @RequestField. It can
 * be filled through the three-argument constructor or through setters, and toString prints all
 * three values.
 */
package com.huawei.android.pushagent.core.support.entity;

import unnamed.RequestField;
import unnamed.Request;

public class EnableConsentReq implements Request {
    @RequestField
    private String packageName;
    @RequestField
    private boolean enable;
    @RequestField
    private int userId;

    public EnableConsentReq() {
    }

    /**
     * Argument order is package, userId, enable, which differs from the field order, so callers
     * must pass the user id second and the flag last.
     */
    public EnableConsentReq(String packageName, int userId, boolean enable) {
        this.packageName = packageName;
        this.enable = enable;
        this.userId = userId;
    }

    public String getPackageName() {
        return packageName;
    }

    public int getUserId() {
        return userId;
    }

    public boolean isEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(64);
        sb.append("EnableConsentReq{pkg:")
            .append(this.packageName)
            .append(" enable:")
            .append(this.enable)
            .append(" userId:")
            .append(this.userId)
            .append("}");
        return sb.toString();
    }
}
