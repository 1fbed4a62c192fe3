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

    private String data;

    private String msgType;

    private int ttl;

    private String colKey;

    private String transId;

    private int reqReceipt;

    private String groupKey;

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

    public void setCacheTime(long cacheTime2) {
        this.cacheTime = cacheTime2;
    }

    public void setColKey(String colKey2) {
        this.colKey = colKey2;
    }

    public void setData(String data2) {
        this.data = data2;
    }

    public void setGroupKey(String groupKey2) {
        this.groupKey = groupKey2;
    }

    public void setMsgId(String msgId2) {
        this.msgId = msgId2;
    }

    public void setMsgType(String msgType2) {
        this.msgType = msgType2;
    }

    public void setPkg(String pkg2) {
        this.pkg = pkg2;
    }

    public void setReqReceipt(int reqReceipt2) {
        this.reqReceipt = reqReceipt2;
    }

    public void setTransId(String transId2) {
        this.transId = transId2;
    }

    public void setTtl(int ttl2) {
        this.ttl = ttl2;
    }

    public void setUserId(int userId2) {
        this.userId = userId2;
    }
}
