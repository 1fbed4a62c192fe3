/*
 * Carries a topic subscribe or unsubscribe call, read from the body by field name. Only userId has
 * a setter, so a handler can replace the user the client sent.
 */
package com.huawei.android.pushagent.core.support.entity;

import unnamed.Request;
import unnamed.RequestField;

/**
 * Subscribes (operation "Sub") or unsubscribes (any other operation) a topic.
 */
public class SubscribeReq implements Request {
    @RequestField
    private String packageName;

    /**
     * Compared with "Sub"; for example "Sub" subscribes and "Unsub" unsubscribes.
     */
    @RequestField
    private String operation;

    @RequestField
    private String topic;

    @RequestField
    private String subjectId;

    @RequestField
    private String appId;

    @RequestField
    private String projectId;

    /**
     * Sent by the client and exposed through isFastApp() for handlers.
     */
    @RequestField
    private boolean isFastApp;

    @RequestField
    private int userId;

    public String getPackageName() {
        return this.packageName;
    }

    public String getOperation() {
        return this.operation;
    }

    public String getTopic() {
        return this.topic;
    }

    public String getSubjectId() {
        return this.subjectId;
    }

    public String getAppId() {
        return this.appId;
    }

    public String getProjectId() {
        return this.projectId;
    }

    public boolean isFastApp() {
        return this.isFastApp;
    }

    public int getUserId() {
        return this.userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    /**
     * The topic is left out.
     */
    @Override
    public String toString() {
        // The topic, appId and projectId are all left out of the log text.
        return "SubscribeReq{pkgName: " + this.packageName + ",operation: " + this.operation + ",subjectId: "
            + this.subjectId + ",isFastApp: " + this.isFastApp + ",userId: " + this.userId + "}";
    }
}
