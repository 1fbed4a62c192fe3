/*
 * Database entity holding one report about a live event for a package: ids for the client message,
 * mcMsgId and notification, the event text and timestamp, several type codes, an error message, a
 * delete reason and a result code. Every accessor stores or returns its field unchanged. Most int
 * fields start at -1, while operation starts at 0 and reportType at Java's default of 0, so for
 * those two a 0 is also what an untouched object holds.
 */
package com.huawei.android.pushagent.database.dao;

import unnamed.DbEntity;

public class LiveReportInfo extends DbEntity {
    private String clientMsgId;
    private String liveEvent;
    /**
     * A long here, while HistoryMsgBean keeps its notifyId as an int.
     */
    private long notifyId;
    private String pkgName;
    /**
     * Kept as a raw long; this class fixes no unit or clock for it.
     */
    private long timeStamp;
    private String mcMsgId;
    private int operation = 0;
    /**
     * -1 stands for a code not yet set; the setters accept any int, -1 included, without checks.
     */
    private int type = -1;
    private int capsuleType = -1;
    private int externalType = -1;
    private int extendType = -1;
    /**
     * errorMsg, like the other strings here, is null until its setter runs.
     */
    private String errorMsg;
    private int version = -1;
    private int deleteReason = -1;
    private int reportType;
    private int resultCode = -1;

    public int getCapsuleType() {
        return capsuleType;
    }

    public String getClientMsgId() {
        return clientMsgId;
    }

    public int getDeleteReason() {
        return deleteReason;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public int getExtendType() {
        return extendType;
    }

    public int getExternalType() {
        return externalType;
    }

    public String getLiveEvent() {
        return liveEvent;
    }

    public String getMcMsgId() {
        return mcMsgId;
    }

    public long getNotifyId() {
        return notifyId;
    }

    public int getOperation() {
        return operation;
    }

    public String getPkgName() {
        return pkgName;
    }

    public int getReportType() {
        return reportType;
    }

    public int getResultCode() {
        return resultCode;
    }

    public long getTimeStamp() {
        return timeStamp;
    }

    public int getType() {
        return type;
    }

    public int getVersion() {
        return version;
    }

    public void setCapsuleType(int capsuleType) {
        this.capsuleType = capsuleType;
    }

    public void setClientMsgId(String clientMsgId) {
        this.clientMsgId = clientMsgId;
    }

    public void setDeleteReason(int deleteReason) {
        this.deleteReason = deleteReason;
    }

    public void setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
    }

    public void setExtendType(int extendType) {
        this.extendType = extendType;
    }

    public void setExternalType(int externalType) {
        this.externalType = externalType;
    }

    public void setLiveEvent(String liveEvent) {
        this.liveEvent = liveEvent;
    }

    public void setMcMsgId(String mcMsgId) {
        this.mcMsgId = mcMsgId;
    }

    public void setNotifyId(long notifyId) {
        this.notifyId = notifyId;
    }

    public void setOperation(int operation) {
        this.operation = operation;
    }

    public void setPkgName(String pkgName) {
        this.pkgName = pkgName;
    }

    public void setReportType(int reportType) {
        this.reportType = reportType;
    }

    public void setResultCode(int resultCode) {
        this.resultCode = resultCode;
    }

    public void setTimeStamp(long timeStamp) {
        this.timeStamp = timeStamp;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setVersion(int version) {
        this.version = version;
    }
}
