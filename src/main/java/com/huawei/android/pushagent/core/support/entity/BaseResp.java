package com.huawei.android.pushagent.core.support.entity;

import unnamed.Request;
import unnamed.RequestField;

/**
 * A reply with only a result code; 0 is success.
 */
public class BaseResp implements Request {
    @RequestField
    private int retCode;

    public void setRetCode(int retCode) {
        this.retCode = retCode;
    }

    @Override
    public String toString() {
        return "BaseResp{retCode: " + this.retCode + "}";
    }
}
