/*
 * Database entity for a receipt tied to a package and message id, holding a cookie, a payload
 * string and an exceedTime long; each getter and setter passes its value through unchanged.
 */
package com.huawei.android.pushagent.database.dao;

import unnamed.DbEntity;

public class FormReceipt extends DbEntity {
    private String cookie;
    private String msgId;
    private String payLoad;
    /**
     * Kept as a raw long; this class fixes no unit and does no comparison on it.
     */
    private long exceedTime;
    private String pkgName;

    public String getCookie() {
        return cookie;
    }

    public long getExceedTime() {
        return exceedTime;
    }

    public String getMsgId() {
        return msgId;
    }

    public String getPayLoad() {
        return payLoad;
    }

    public String getPkgName() {
        return pkgName;
    }

    public void setCookie(String cookie) {
        this.cookie = cookie;
    }

    public void setExceedTime(long exceedTime) {
        this.exceedTime = exceedTime;
    }

    public void setMsgId(String msgId) {
        this.msgId = msgId;
    }

    public void setPayLoad(String payLoad) {
        this.payLoad = payLoad;
    }

    public void setPkgName(String pkgName) {
        this.pkgName = pkgName;
    }
}
