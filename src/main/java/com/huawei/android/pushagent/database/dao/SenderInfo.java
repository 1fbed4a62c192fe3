package com.huawei.android.pushagent.database.dao;

import android.text.TextUtils;

import unnamed.DbEntity;
import unnamed.EncryptConfig;
import unnamed.StringCipher;
import unnamed.StringUtils;

/**
 * Every String getter except getPackageName returns "" for a null field, so callers need not
 * null-check those values.
 */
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
     * Must run under the same encrypt type as setToken. With type 1 the field holds ciphertext and
     * is decrypted here. With any other type it holds plain text. With type 1 the result is not
     * passed through nullToEmpty.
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
        // Rows are unique per package, user and subject.
        return "packageName,userId,subjectId";
    }

    @Override // unnamed.DbEntity
    public String getUniqueName() {
        return "index_senderinfo_unique";
    }

    public int getUserId() {
        return this.userId;
    }

    public void setAaid(String aaid2) {
        this.aaid = aaid2;
    }

    public void setAppId(String appId2) {
        this.appId = appId2;
    }

    public void setFastAppFlag(int fastAppFlag2) {
        this.fastAppFlag = fastAppFlag2;
    }

    public void setPackageName(String packageName2) {
        this.packageName = packageName2;
    }

    public void setProjectId(String projectId2) {
        this.projectId = projectId2;
    }

    /**
     * Null and empty both become "". This makes a missing subject one value in the unique key,
     * since SQL unique indexes treat nulls as distinct.
     */
    public void setSubjectId(String obj) {
        if (TextUtils.isEmpty(obj)) {
            this.subjectId = "";
        } else {
            this.subjectId = obj;
        }
    }

    public void setToken(String token2) {
        if (EncryptConfig.getInstance().getEncryptType() == 1) {
            token2 = StringCipher.encryptText(token2);
        }
        this.token = token2;
    }

    public void setTokenSign(String tokenSign2) {
        this.tokenSign = tokenSign2;
    }

    public void setUserId(int userId2) {
        this.userId = userId2;
    }
}
