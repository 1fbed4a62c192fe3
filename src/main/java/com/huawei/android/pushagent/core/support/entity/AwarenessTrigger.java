/*
 * Request entity holding a single @RequestField Intent, readable through its getter; nothing in
 * this class assigns it.
 */
package com.huawei.android.pushagent.core.support.entity;

import android.content.Intent;

import unnamed.RequestField;
import unnamed.Request;

public class AwarenessTrigger implements Request {
    @RequestField
    private Intent triggerIntent;

    public Intent getTriggerIntent() {
        return triggerIntent;
    }
}
