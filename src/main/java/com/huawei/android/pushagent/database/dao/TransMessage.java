package com.huawei.android.pushagent.database.dao;

import unnamed.DbEntity;
import unnamed.StringCipher;

/**
 * A data message cached until its app can take it. msgBody and token are held in the form
 * StringCipher.encryptText returns; their setters encrypt and their getters decrypt, while the
 * Encrypt getters return the stored ciphertext. exceedTime is in epoch seconds.
 */
public class TransMessage extends DbEntity {
    private String msgId;

    private String pkgName;

    private int userId;

    private String subjectId;

    private String msgBody;

    private String token;

    private long exceedTime;

    public String getEncryptMsgBody() {
        return this.msgBody;
    }

    public String getEncryptToken() {
        return this.token;
    }

    public long getExceedTime() {
        return this.exceedTime;
    }

    public String getId() {
        return this.id;
    }

    public String getMsgBody() {
        return StringCipher.decryptText(this.msgBody);
    }

    public String getMsgId() {
        return this.msgId;
    }

    public String getPkgName() {
        return this.pkgName;
    }

    public String getSubjectId() {
        return this.subjectId;
    }

    public String getToken() {
        return StringCipher.decryptText(this.token);
    }

    public int getUserId() {
        return this.userId;
    }

    public void setExceedTime(long exceedTime) {
        this.exceedTime = exceedTime;
    }

    public void setMsgBody(String msgBody) {
        this.msgBody = StringCipher.encryptText(msgBody);
    }

    public void setMsgId(String msgId) {
        this.msgId = msgId;
    }

    public void setPkgName(String pkgName) {
        this.pkgName = pkgName;
    }

    public void setSubjectId(String subjectId) {
        this.subjectId = subjectId;
    }

    public void setToken(String token) {
        this.token = StringCipher.encryptText(token);
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }
}
