/*
 * Reply to GetVersionReq, sending the push core version code back as its single body field.
 */
package com.huawei.android.pushagent.core.support.entity;

import unnamed.Request;
import unnamed.RequestField;

public class GetVersionResp implements Request {
    @RequestField
    private int pushCoreVersionCode;

    public void setPushCoreVersionCode(int pushCoreVersionCode) {
        this.pushCoreVersionCode = pushCoreVersionCode;
    }
}
