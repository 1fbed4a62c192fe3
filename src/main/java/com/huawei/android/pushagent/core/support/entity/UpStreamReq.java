/*
 * Carries an app's upstream message, read from the body by field name. A handler can also build
 * one with the three-argument constructor, which sets only the message id, package and user;
 * numbers stay 0 and strings null. Every field has a getter and a setter, so a handler can adjust
 * any of them before the message is sent or cached.
 */
package com.huawei.android.pushagent.core.support.entity;

import unnamed.Request;
import unnamed.RequestField;

/**
 * An upstream message from an app to its server. to is the group: empty or "push.hcm.upstream"
 * is the default group. sendMode 1 caches the message while offline; receiptMode asks for a
 * delivery receipt.
 */
public class UpStreamReq implements Request {
    @RequestField
    private String packageName;

    @RequestField
    private int userId;

    @RequestField
    private String msgId;

    @RequestField
    private String data;

    @RequestField
    private String msgType;

    @RequestField
    private int ttl;

    @RequestField
    private String collapseKey;

    /**
     * 0 when the client does not send it.
     */
    @RequestField
    private int receiptMode;

    /**
     * Defaults to 0, which is not 1, so a message with no sendMode is not cached while offline.
     */
    @RequestField
    private int sendMode;

    /**
     * Null is not covered by the group rule, which names only empty and "push.hcm.upstream".
     */
    @RequestField
    private String to;

    /**
     * Leaves every field at its default until it is set one by one.
     */
    public UpStreamReq() {
    }

    /**
     * For a message made inside the service, for example msgId "m1", package "com.example.app" and
     * user 0; the rest is filled by setters.
     */
    public UpStreamReq(String msgId, String packageName, int userId) {
        this.msgId = msgId;
        this.packageName = packageName;
        this.userId = userId;
    }

    public String getPackageName() {
        return this.packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public int getUserId() {
        return this.userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public String getMsgId() {
        return this.msgId;
    }

    public void setMsgId(String msgId) {
        this.msgId = msgId;
    }

    public String getData() {
        return this.data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public String getMsgType() {
        return this.msgType;
    }

    public void setMsgType(String msgType) {
        this.msgType = msgType;
    }

    public int getTtl() {
        return this.ttl;
    }

    public void setTtl(int ttl) {
        this.ttl = ttl;
    }

    public String getCollapseKey() {
        return this.collapseKey;
    }

    public void setCollapseKey(String collapseKey) {
        this.collapseKey = collapseKey;
    }

    public int getReceiptMode() {
        return this.receiptMode;
    }

    public void setReceiptMode(int receiptMode) {
        this.receiptMode = receiptMode;
    }

    public int getSendMode() {
        return this.sendMode;
    }

    public void setSendMode(int sendMode) {
        this.sendMode = sendMode;
    }

    public String getTo() {
        return this.to;
    }

    public void setTo(String to) {
        this.to = to;
    }

    /**
     * The data is left out.
     */
    @Override
    public String toString() {
        return "UpStreamReq{pkgName: " + this.packageName + ",userId: " + this.userId + ",msgId: " + this.msgId
            + ",msgType: " + this.msgType + ",ttl: " + this.ttl + ",receiptMode: " + this.receiptMode + ",sendMode: "
            + this.sendMode + ",to: " + this.to + "}";
    }
}
