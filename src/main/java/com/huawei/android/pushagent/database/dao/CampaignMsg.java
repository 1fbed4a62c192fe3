/*
 * Database entity for a stored campaign message tied to a package, user, subject, profile and
 * message id. Campaign info, message body and token are held in encrypted form: their setters pass
 * the text through StringCipher.encryptText and their getters run StringCipher.decryptText on the
 * stored value, so callers of the accessors see plain text. Every other field is stored and
 * returned as given, except subjectId, whose setter normalises empty input.
 */
package com.huawei.android.pushagent.database.dao;

import android.text.TextUtils;

import unnamed.DbEntity;
import unnamed.StringCipher;

public class CampaignMsg extends DbEntity {
    /**
     * Holds the output of StringCipher.encryptText, not the text passed to setCampaignInfo;
     * msgBody and token follow the same rule.
     */
    private String campaignInfo;
    private long createTime;
    private int businessType;
    private int displayMode;
    private String haStorageId;
    private String msgBody;
    private String token;
    private String pkgName;
    private String profileId;
    private String msgId;
    private String subjectId;
    private int userId;
    private int version = 0;

    public int getBusinessType() {
        return businessType;
    }

    public String getCampaignInfo() {
        // Decrypts again on every call; nothing here keeps the plain text.
        return StringCipher.decryptText(this.campaignInfo);
    }

    public long getCreateTime() {
        return createTime;
    }

    public int getDisplayMode() {
        return displayMode;
    }

    public String getHaStorageId() {
        return haStorageId;
    }

    /**
     * id is inherited from DbEntity; this class only adds an accessor pair for it.
     */
    public String getId() {
        return id;
    }

    public String getMsgBody() {
        return StringCipher.decryptText(this.msgBody);
    }

    public String getMsgId() {
        return msgId;
    }

    public String getPkgName() {
        return pkgName;
    }

    public String getProfileId() {
        return profileId;
    }

    public String getSubjectId() {
        return subjectId;
    }

    public String getToken() {
        return StringCipher.decryptText(this.token);
    }

    public int getUserId() {
        return userId;
    }

    public int getVersion() {
        return version;
    }

    public void setBusinessType(int businessType) {
        this.businessType = businessType;
    }

    public void setCampaignInfo(String campaignInfo) {
        this.campaignInfo = StringCipher.encryptText(campaignInfo);
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    public void setDisplayMode(int displayMode) {
        this.displayMode = displayMode;
    }

    public void setHaStorageId(String haStorageId) {
        this.haStorageId = haStorageId;
    }

    public void setId(String id) {
        this.id = id;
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

    public void setProfileId(String profileId) {
        this.profileId = profileId;
    }

    public void setSubjectId(String subjectId) {
        // TextUtils.isEmpty treats null and "" alike, so both are stored as an empty string and
        // subjectId is null only if this setter never ran.
        if (TextUtils.isEmpty(subjectId)) {
            this.subjectId = "";
        } else {
            this.subjectId = subjectId;
        }
    }

    public void setToken(String token) {
        this.token = StringCipher.encryptText(token);
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public void setVersion(int version) {
        this.version = version;
    }
}
