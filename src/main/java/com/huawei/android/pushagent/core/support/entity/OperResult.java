/*
 * Request entity wrapping one @RequestField Intent, exposed only through its getter; nothing in
 * this class assigns it.
 */
package com.huawei.android.pushagent.core.support.entity;

import android.content.Intent;

import unnamed.RequestField;
import unnamed.Request;

public class OperResult implements Request {

    @RequestField
    private Intent operResultIntent;

    public Intent getOperResultIntent() {
        return operResultIntent;
    }
}
