package com.huawei.android.pushagent.core.support.entity;

import java.util.ArrayList;
import java.util.List;

import unnamed.BarrierStatus;
import unnamed.RequestField;
import unnamed.Request;

/**
 * A location barrier result from the host package, sent over the binder or built from the
 * intent extras of the same names. barrierInfoList, packageName and userId are derived from
 * barrierInfo and appName ("pkg/NN") by the handlers, not sent by the client.
 */
public class LbsReq implements Request {
    @RequestField
    private int msgType;
    @RequestField
    private String appName;
    @RequestField
    private String operationType;
    @RequestField
    private String countryCode;
    @RequestField
    private int retCode;
    @RequestField
    private String barrierInfo;

    private String appId;
    private String packageName;
    private int userId;
    // Starts empty: a barrierInfo that does not parse leaves it unset, and callers read its size.
    private List<BarrierStatus> barrierInfoList = new ArrayList<>();

    public String getAppName() {
        return appName;
    }

    public String getBarrierInfo() {
        return barrierInfo;
    }

    public List<BarrierStatus> getBarrierInfoList() {
        return barrierInfoList;
    }

    public int getMsgType() {
        return msgType;
    }

    public String getOperationType() {
        return operationType;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public void setBarrierInfo(String barrierInfo) {
        this.barrierInfo = barrierInfo;
    }

    public void setBarrierInfoList(List<BarrierStatus> barrierInfoList) {
        this.barrierInfoList = barrierInfoList;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    public void setMsgType(int msgType) {
        this.msgType = msgType;
    }

    public void setOperationType(String operationType) {
        this.operationType = operationType;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public void setRetCode(int retCode) {
        this.retCode = retCode;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(128);
        sb.append("LbsReq{msgType:")
            .append(this.msgType)
            .append(" appName:")
            .append(this.appName)
            .append(" appId:")
            .append(this.appId)
            .append(" operationType:")
            .append(this.operationType)
            .append(" countryCode:")
            .append(this.countryCode)
            .append(" retCode:")
            .append(this.retCode)
            .append(" barrierInfo:")
            .append(this.barrierInfo)
            .append("}");
        return sb.toString();
    }
}
