package com.huawei.android.pushagent.core.transport;

import unnamed.RequestField;

/**
 * The header of a reply: 0 when a handler answered (its result is in the body's retCode),
 * 807135002 for an unknown uri, 807135001 when the handler failed.
 */
public class ResponseHeader {
    @RequestField
    private int statusCode;

    public ResponseHeader(int statusCode) {
        this.statusCode = statusCode;
    }
}
