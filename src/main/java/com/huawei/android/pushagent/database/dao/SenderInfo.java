/*
 * Database entity for one sender record, with a unique index over package name, user id and
 * subject id. Most string getters map null to an empty string. The token goes through StringCipher
 * in both setToken and getToken whenever EncryptConfig reports encrypt type 1, so in that mode the
 * stored field holds ciphertext. Reads and writes must therefore happen under the same encrypt
 * type to round-trip.
 */
package com.huawei.android.pushagent.database.dao;

import android.text.TextUtils;

import unnamed.DbEntity;
import unnamed.EncryptConfig;
import unnamed.StringCipher;
import unnamed.StringUtils;

public class SenderInfo extends DbEntity {
    private String aaid;

    private String appId;

    private int fastAppFlag;

    private String packageName;

    private String projectId;

    private String subjectId;

    private String token;

    private String tokenSign;

    private int userId;

    public String getAaid() {
        return StringUtils.nullToEmpty(this.aaid);
    }

    public String getAppId() {
        return StringUtils.nullToEmpty(this.appId);
    }

    public int getFastAppFlag() {
        return this.fastAppFlag;
    }

    /**
     * Unlike the other string getters, this returns null when the field is unset.
     */
    public String getPackageName() {
        return this.packageName;
    }

    public String getProjectId() {
        return StringUtils.nullToEmpty(this.projectId);
    }

    public String getSubjectId() {
        return StringUtils.nullToEmpty(this.subjectId);
    }

    /**
     * Under encrypt type 1 the decrypted value is returned with no null-to-empty step. Otherwise
     * the raw field is returned, with null mapped to "".
     */
    public String getToken() {
        if (EncryptConfig.getInstance().getEncryptType() == 1) {
            return StringCipher.decryptText(this.token);
        }
        return StringUtils.nullToEmpty(this.token);
    }

    public String getTokenSign() {
        return StringUtils.nullToEmpty(this.tokenSign);
    }

    @Override // unnamed.DbEntity
    public String getUniqueIndex() {
        // Comma-separated column names that together form the index named by getUniqueName.
        return "packageName,userId,subjectId";
    }

    @Override // unnamed.DbEntity
    public String getUniqueName() {
        return "index_senderinfo_unique";
    }

    public int getUserId() {
        return this.userId;
    }

    public void setAaid(String aaid) {
        this.aaid = aaid;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setFastAppFlag(int fastAppFlag) {
        this.fastAppFlag = fastAppFlag;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public void setProjectId(String projectId) {
        this.projectId = projectId;
    }

    public void setSubjectId(String subjectId) {
        // Null and empty both become "", so this setter never leaves a null in a column of the
        // unique index.
        if (TextUtils.isEmpty(subjectId)) {
            this.subjectId = "";
        } else {
            this.subjectId = subjectId;
        }
    }

    public void setToken(String token) {
        // Encrypts before storing under type 1, so getToken later decrypts only if the type is
        // still 1.
        if (EncryptConfig.getInstance().getEncryptType() == 1) {
            token = StringCipher.encryptText(token);
        }
        this.token = token;
    }

    public void setTokenSign(String tokenSign) {
        this.tokenSign = tokenSign;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }
}
