/*
 * Database entity for a task tied to a package, user and app id, carrying counters, expiry
 * settings, trigger and barrier data, and content strings. Every field has a getter and a setter.
 * Of all the fields, only msg passes through StringCipher: setMsg and getMsg encrypt and decrypt
 * it, while setEncryptedMsg and getEncryptedMsg read and write the stored ciphertext directly. The
 * token field is never transformed; both of its accessor pairs touch the same raw value.
 */
package com.huawei.android.pushagent.database.dao;

import unnamed.DbEntity;
import unnamed.StringCipher;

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

    /**
     * Holds ciphertext whenever it was written through setMsg, and getMsg assumes that form.
     */
    private String msg;

    private int msgType;

    private int needBarrierName;

    private int operType;

    private String packageName;

    private String taskId;

    private int taskType;

    private int times;

    /**
     * No method here transforms this field. getToken and getEncryptedToken return the same value,
     * as do their setters.
     */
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
     * Returns the stored field as is, with no decryption. Use getMsg for the plain text.
     */
    public String getEncryptedMsg() {
        return this.msg;
    }

    /**
     * Returns the same raw field as getToken. Neither path decrypts.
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
     * Decrypts on every call. A value written through setEncryptedMsg yields plain text here only
     * if it was already StringCipher output.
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

    /**
     * Returns the raw field, identical to getEncryptedToken.
     */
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

    public void setAgcStorage(String agcStorage) {
        this.agcStorage = agcStorage;
    }

    public void setAnalyticInfo(String analyticInfo) {
        this.analyticInfo = analyticInfo;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setBarrierContent(String barrierContent) {
        this.barrierContent = barrierContent;
    }

    public void setBarrierGroupId(String barrierGroupId) {
        this.barrierGroupId = barrierGroupId;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    public void setDays(int days) {
        this.days = days;
    }

    /**
     * Stores the value unchanged, for text that is already encrypted. Passing it to setMsg instead
     * would encrypt it a second time.
     */
    public void setEncryptedMsg(String msg) {
        this.msg = msg;
    }

    /**
     * Writes the same field as setToken. No encryption happens on either path.
     */
    public void setEncryptedToken(String token) {
        this.token = token;
    }

    public void setExpiredPolicy(int expiredPolicy) {
        this.expiredPolicy = expiredPolicy;
    }

    public void setExpiredTime(long expiredTime) {
        this.expiredTime = expiredTime;
    }

    public void setHaStorageId(int haStorageId) {
        this.haStorageId = haStorageId;
    }

    public void setIsProcessed(int isProcessed) {
        this.isProcessed = isProcessed;
    }

    public void setMaxTimes(int maxTimes) {
        this.maxTimes = maxTimes;
    }

    /**
     * Encrypts on write. Afterwards getEncryptedMsg returns the ciphertext and getMsg returns the
     * original text.
     */
    public void setMsg(String msg) {
        this.msg = StringCipher.encryptText(msg);
    }

    public void setMsgType(int msgType) {
        this.msgType = msgType;
    }

    public void setNeedBarrierName(int needBarrierName) {
        this.needBarrierName = needBarrierName;
    }

    public void setOperType(int operType) {
        this.operType = operType;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    public void setTaskType(int taskType) {
        this.taskType = taskType;
    }

    public void setTimes(int times) {
        this.times = times;
    }

    /**
     * Stores as given, so getEncryptedToken returns exactly this value.
     */
    public void setToken(String token) {
        this.token = token;
    }

    public void setTriggerInfo(String triggerInfo) {
        this.triggerInfo = triggerInfo;
    }

    public void setTriggered(int triggered) {
        this.triggered = triggered;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public void setWeatherContent(String weatherContent) {
        this.weatherContent = weatherContent;
    }
}
