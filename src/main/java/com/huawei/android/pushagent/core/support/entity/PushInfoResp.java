/*
 * Reply to a PushInfoReq, with each field sent in the body under its name. Every field has only a
 * setter, except pushEvents, which is filled through its getter. A field that a query does not set
 * is sent at its Java default (0, false or null), so a reader cannot tell an unset number from a
 * real zero.
 */
package com.huawei.android.pushagent.core.support.entity;

import unnamed.Request;
import unnamed.RequestField;

import java.util.ArrayList;
import java.util.List;

/**
 * The reply of a diagnostic query; each query type fills only its own fields.
 */
public class PushInfoResp implements Request {
    /**
     * queryTokenResult and tokens are filled only by the token query.
     */
    @RequestField
    private int queryTokenResult;

    @RequestField
    private String tokens;

    @RequestField
    private int pushCoreVersionCode;

    @RequestField
    private String currentBelongId;

    @RequestField
    private String lastBelongId;

    /**
     * The three time fields are stored as given; this class applies no unit or conversion.
     */
    @RequestField
    private long switchRegionSuccessTime;

    @RequestField
    private boolean connectionNormal;

    @RequestField
    private String networkNatInfo;

    @RequestField
    private int networkType;

    @RequestField
    private long nextReconnectInterval;

    @RequestField
    private boolean existReconnectTask;

    @RequestField
    private String publicServerIp;

    /**
     * 0 when the status query does not set it.
     */
    @RequestField
    private int serverPort;

    /**
     * The field keeps its is prefix, which is why its setter is named setIsTrsQuerySuppressed.
     */
    @RequestField
    private boolean isTrsQuerySuppressed;

    @RequestField
    private long lastQueryTrsSuccessTime;

    @RequestField
    private long firstQueryTrsSuccessTime;

    @RequestField
    private String countryCode;

    @RequestField
    private int networkPolicy;

    @RequestField
    private int checkPushNetWorkResult;

    @RequestField
    private String checkPushNetWorkExceptionInfo;

    /**
     * Starts empty and has no setter, so a reply with no events sends an empty list rather than
     * null.
     */
    @RequestField
    private List<String> pushEvents = new ArrayList<>();

    public void setQueryTokenResult(int queryTokenResult) {
        this.queryTokenResult = queryTokenResult;
    }

    public void setTokens(String tokens) {
        this.tokens = tokens;
    }

    public void setPushCoreVersionCode(int pushCoreVersionCode) {
        this.pushCoreVersionCode = pushCoreVersionCode;
    }

    public void setCurrentBelongId(String currentBelongId) {
        this.currentBelongId = currentBelongId;
    }

    public void setLastBelongId(String lastBelongId) {
        this.lastBelongId = lastBelongId;
    }

    public void setSwitchRegionSuccessTime(long switchRegionSuccessTime) {
        this.switchRegionSuccessTime = switchRegionSuccessTime;
    }

    public void setConnectionNormal(boolean connectionNormal) {
        this.connectionNormal = connectionNormal;
    }

    public void setNetworkNatInfo(String networkNatInfo) {
        this.networkNatInfo = networkNatInfo;
    }

    public void setNetworkType(int networkType) {
        this.networkType = networkType;
    }

    public void setNextReconnectInterval(long nextReconnectInterval) {
        this.nextReconnectInterval = nextReconnectInterval;
    }

    public void setExistReconnectTask(boolean existReconnectTask) {
        this.existReconnectTask = existReconnectTask;
    }

    public void setPublicServerIp(String publicServerIp) {
        this.publicServerIp = publicServerIp;
    }

    public void setServerPort(int serverPort) {
        this.serverPort = serverPort;
    }

    public void setIsTrsQuerySuppressed(boolean isTrsQuerySuppressed) {
        this.isTrsQuerySuppressed = isTrsQuerySuppressed;
    }

    public void setLastQueryTrsSuccessTime(long lastQueryTrsSuccessTime) {
        this.lastQueryTrsSuccessTime = lastQueryTrsSuccessTime;
    }

    public void setFirstQueryTrsSuccessTime(long firstQueryTrsSuccessTime) {
        this.firstQueryTrsSuccessTime = firstQueryTrsSuccessTime;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    public void setNetworkPolicy(int networkPolicy) {
        this.networkPolicy = networkPolicy;
    }

    public void setCheckPushNetWorkResult(int checkPushNetWorkResult) {
        this.checkPushNetWorkResult = checkPushNetWorkResult;
    }

    public void setCheckPushNetWorkExceptionInfo(String checkPushNetWorkExceptionInfo) {
        this.checkPushNetWorkExceptionInfo = checkPushNetWorkExceptionInfo;
    }

    /**
     * Returns the live list and not a copy; callers add events to it directly.
     */
    public List<String> getPushEvents() {
        return this.pushEvents;
    }
}
