/*
 * Request entity describing a token request: package, app id, aaid, scope, subject and project
 * ids, a user id and two flags, all marked @RequestField. Setters store each value as given, and
 * getters differ in how they return the strings. toString reports only a subset of the fields.
 */
package com.huawei.android.pushagent.core.support.entity;

import unnamed.StringUtils;
import unnamed.RequestField;
import unnamed.Request;

public class TokenReq implements Request {
    @RequestField
    private String packageName;

    @RequestField
    private String appId;

    @RequestField
    private String aaid;

    @RequestField
    private String scope;

    @RequestField
    private boolean isFastApp;

    @RequestField
    private String subjectId;

    @RequestField
    private String projectId;

    /**
     * Set to false explicitly; isFastApp and userId get the same false or 0 from Java's field
     * defaults.
     */
    @RequestField
    private boolean isMultiSender = false;

    @RequestField
    private int userId;

    /**
     * aaid, appId, projectId and subjectId are returned through StringUtils.nullToEmpty, while
     * packageName and scope are returned exactly as stored.
     */
    public String getAaid() {
        return StringUtils.nullToEmpty(aaid);
    }

    public String getAppId() {
        return StringUtils.nullToEmpty(appId);
    }

    public String getPackageName() {
        return packageName;
    }

    public String getProjectId() {
        return StringUtils.nullToEmpty(projectId);
    }

    public String getScope() {
        return scope;
    }

    public String getSubjectId() {
        return StringUtils.nullToEmpty(subjectId);
    }

    public int getUserId() {
        return userId;
    }

    public boolean isFastApp() {
        return isFastApp;
    }

    public boolean isMultiSender() {
        return isMultiSender;
    }

    public void setAaid(String aaid) {
        this.aaid = aaid;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setFastApp(boolean isFastApp) {
        this.isFastApp = isFastApp;
    }

    public void setMultiSender(boolean isMultiSender) {
        this.isMultiSender = isMultiSender;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public void setProjectId(String projectId) {
        this.projectId = projectId;
    }

    public void setScope(String scope) {
        this.scope = scope;
    }

    public void setSubjectId(String subjectId) {
        this.subjectId = subjectId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    /**
     * Appends the raw subjectId field rather than getSubjectId(), so a null subject id appears as
     * the text null; app id, aaid, scope, project id and the fast-app flag are left out.
     */
    @Override
    public String toString() {
        // 256 is only the starting capacity; the builder grows if the package name or subject id
        // is long.
        StringBuilder sb = new StringBuilder(256);
        sb.append("TokenReq{ pkgName: ")
            .append(this.packageName)
            .append(",subjectId: ")
            .append(this.subjectId)
            .append(",userId: ")
            .append(this.userId)
            .append(",isMultiSender: ")
            .append(this.isMultiSender)
            .append("}");
        return sb.toString();
    }
}
