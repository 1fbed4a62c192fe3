package com.huawei.android.pushagent.database.dao;

import unnamed.DbEntity;
import unnamed.StringCipher;

/**
 * Stored task row. msg is always held encrypted. setMsg and getMsg convert to and from plain text,
 * while the Encrypted pair moves the stored ciphertext unchanged.
 */
public class WiseTask extends DbEntity {
    private String agcStorage;

    private String analyticInfo;

    private String appId;

    private String barrierContent;

    private String barrierGroupId;

    private long createTime;

    private int days;

    private int expiredPolicy;

    private long expiredTime;

    private int haStorageId;

    private int isProcessed;

    private int maxTimes;

    private String msg;

    private int msgType;

    private int needBarrierName;

    private int operType;

    private String packageName;

    private String taskId;

    private int taskType;

    private int times;

    private String token;

    private String triggerInfo;

    private int triggered;

    private int userId;

    private String weatherContent;

    public String getAgcStorage() {
        return this.agcStorage;
    }

    public String getAnalyticInfo() {
        return this.analyticInfo;
    }

    public String getAppId() {
        return this.appId;
    }

    public String getBarrierContent() {
        return this.barrierContent;
    }

    public String getBarrierGroupId() {
        return this.barrierGroupId;
    }

    public long getCreateTime() {
        return this.createTime;
    }

    public int getDays() {
        return this.days;
    }

    /**
     * Returns the ciphertext as stored, for copying without a decrypt and re-encrypt round trip.
     */
    public String getEncryptedMsg() {
        return this.msg;
    }

    /**
     * Token never goes through the cipher in this class, so this and getToken return the same
     * value.
     */
    public String getEncryptedToken() {
        return this.token;
    }

    public int getExpiredPolicy() {
        return this.expiredPolicy;
    }

    public long getExpiredTime() {
        return this.expiredTime;
    }

    public int getHaStorageId() {
        return this.haStorageId;
    }

    public int getIsProcessed() {
        return this.isProcessed;
    }

    public int getMaxTimes() {
        return this.maxTimes;
    }

    /**
     * Decrypts on every call.
     */
    public String getMsg() {
        return StringCipher.decryptText(this.msg);
    }

    public int getMsgType() {
        return this.msgType;
    }

    public int getNeedBarrierName() {
        return this.needBarrierName;
    }

    public int getOperType() {
        return this.operType;
    }

    public String getPackageName() {
        return this.packageName;
    }

    public String getTaskId() {
        return this.taskId;
    }

    public int getTaskType() {
        return this.taskType;
    }

    public int getTimes() {
        return this.times;
    }

    public String getToken() {
        return this.token;
    }

    public String getTriggerInfo() {
        return this.triggerInfo;
    }

    public int getTriggered() {
        return this.triggered;
    }

    public int getUserId() {
        return this.userId;
    }

    public String getWeatherContent() {
        return this.weatherContent;
    }

    public void setAgcStorage(String agcStorage2) {
        this.agcStorage = agcStorage2;
    }

    public void setAnalyticInfo(String analyticInfo2) {
        this.analyticInfo = analyticInfo2;
    }

    public void setAppId(String appId2) {
        this.appId = appId2;
    }

    public void setBarrierContent(String barrierContent2) {
        this.barrierContent = barrierContent2;
    }

    public void setBarrierGroupId(String barrierGroupId2) {
        this.barrierGroupId = barrierGroupId2;
    }

    public void setCreateTime(long createTime2) {
        this.createTime = createTime2;
    }

    public void setDays(int days2) {
        this.days = days2;
    }

    /**
     * Expects text that is already encrypted. Plain text passed here would later be fed to
     * decryptText by getMsg.
     */
    public void setEncryptedMsg(String msg2) {
        this.msg = msg2;
    }

    /**
     * Same effect as setToken: the value is stored unchanged.
     */
    public void setEncryptedToken(String token2) {
        this.token = token2;
    }

    public void setExpiredPolicy(int expiredPolicy2) {
        this.expiredPolicy = expiredPolicy2;
    }

    public void setExpiredTime(long expiredTime2) {
        this.expiredTime = expiredTime2;
    }

    public void setHaStorageId(int haStorageId2) {
        this.haStorageId = haStorageId2;
    }

    public void setIsProcessed(int isProcessed2) {
        this.isProcessed = isProcessed2;
    }

    public void setMaxTimes(int maxTimes2) {
        this.maxTimes = maxTimes2;
    }

    /**
     * Encrypts on every call, so passing the result of getEncryptedMsg here would encrypt it
     * twice. Use setEncryptedMsg for that.
     */
    public void setMsg(String msg2) {
        this.msg = StringCipher.encryptText(msg2);
    }

    public void setMsgType(int msgType2) {
        this.msgType = msgType2;
    }

    public void setNeedBarrierName(int needBarrierName2) {
        this.needBarrierName = needBarrierName2;
    }

    public void setOperType(int operType2) {
        this.operType = operType2;
    }

    public void setPackageName(String packageName2) {
        this.packageName = packageName2;
    }

    public void setTaskId(String taskId2) {
        this.taskId = taskId2;
    }

    public void setTaskType(int taskType2) {
        this.taskType = taskType2;
    }

    public void setTimes(int times2) {
        this.times = times2;
    }

    public void setToken(String token2) {
        this.token = token2;
    }

    public void setTriggerInfo(String triggerInfo2) {
        this.triggerInfo = triggerInfo2;
    }

    public void setTriggered(int triggered2) {
        this.triggered = triggered2;
    }

    public void setUserId(int userId2) {
        this.userId = userId2;
    }

    public void setWeatherContent(String weatherContent2) {
        this.weatherContent = weatherContent2;
    }
}
