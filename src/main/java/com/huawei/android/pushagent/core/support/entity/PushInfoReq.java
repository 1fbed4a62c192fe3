package com.huawei.android.pushagent.core.support.entity;

import unnamed.Request;
import unnamed.RequestField;

/**
 * A diagnostic query: type 0 push status, 1 push events, 2 network check, 3 the tokens of
 * appPkgName.
 */
public class PushInfoReq implements Request {
    @RequestField
    private int queryType;

    @RequestField
    private String appPkgName;

    public int getQueryType() {
        return this.queryType;
    }

    public String getAppPkgName() {
        return this.appPkgName;
    }

    @Override
    public String toString() {
        return "PushInfoReq{queryType: " + this.queryType + ",appPkgName: " + this.appPkgName + "}";
    }
}
