/*
 * Entity holding two package-private @RequestField ints, ctrlTime and result, which this class
 * only writes through setters.
 */
package com.huawei.android.pushagent.core.support.entity;

import unnamed.RequestField;
import unnamed.Request;

public class EnableNotificationResp implements Request {
    @RequestField
    int ctrlTime;

    @RequestField
    int result;

    public void setCtrlTime(int ctrlTime) {
        this.ctrlTime = ctrlTime;
    }

    public void setResult(int result) {
        this.result = result;
    }
}
