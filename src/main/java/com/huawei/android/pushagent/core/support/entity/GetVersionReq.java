package com.huawei.android.pushagent.core.support.entity;

import unnamed.Request;

/**
 * Asks for the push core's version code; it carries no fields.
 */
public class GetVersionReq implements Request {
}
