/*
 * A database row for an upstream message waiting for the server's answer, with plain getters and
 * setters. The row expires at cacheTime plus ttl × 1000. For example, a message cached at
 * 1,000,000 ms with a ttl of 60 expires at 1,060,000 ms.
 */
package com.huawei.android.pushagent.database.dao;

import unnamed.DbEntity;

/**
 * An upstream message kept until the server answers or its ttl (seconds) runs out from cacheTime
 * (epoch milliseconds). data is the app's text as given; groupKey "push.hcm.upstream" is the
 * default group.
 */
public class UpStreamMessage extends DbEntity {
    private String msgId;

    private String pkg;

    private int userId;

    /**
     * Stored as plain text, unlike TransMessage, whose setters encrypt msgBody.
     */
    private String data;

    private String msgType;

    /**
     * In seconds, while cacheTime is in milliseconds, so the two must be converted before they are
     * compared.
     */
    private int ttl;

    private String colKey;

    private String transId;

    /**
     * A number, unlike the request's receiptMode field it is named after.
     */
    private int reqReceipt;

    /**
     * Holds "push.hcm.upstream" for the default group.
     */
    private String groupKey;

    /**
     * In epoch milliseconds; it is the start point for the ttl.
     */
    private long cacheTime;

    public long getCacheTime() {
        return this.cacheTime;
    }

    public String getColKey() {
        return this.colKey;
    }

    public String getData() {
        return this.data;
    }

    public String getGroupKey() {
        return this.groupKey;
    }

    public String getMsgId() {
        return this.msgId;
    }

    public String getMsgType() {
        return this.msgType;
    }

    public String getPkg() {
        return this.pkg;
    }

    public int getReqReceipt() {
        return this.reqReceipt;
    }

    public String getTransId() {
        return this.transId;
    }

    public int getTtl() {
        return this.ttl;
    }

    public void setCacheTime(long cacheTime) {
        this.cacheTime = cacheTime;
    }

    public void setColKey(String colKey) {
        this.colKey = colKey;
    }

    public void setData(String data) {
        this.data = data;
    }

    public void setGroupKey(String groupKey) {
        this.groupKey = groupKey;
    }

    public void setMsgId(String msgId) {
        this.msgId = msgId;
    }

    public void setMsgType(String msgType) {
        this.msgType = msgType;
    }

    public void setPkg(String pkg) {
        this.pkg = pkg;
    }

    public void setReqReceipt(int reqReceipt) {
        this.reqReceipt = reqReceipt;
    }

    public void setTransId(String transId) {
        this.transId = transId;
    }

    public void setTtl(int ttl) {
        this.ttl = ttl;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }
}
