/*
 * Reply to a get-token call, filled only through setters and sent back under its field names.
 */
package com.huawei.android.pushagent.core.support.entity;

import unnamed.Request;
import unnamed.RequestField;

/**
 * The token reply of a get-token request.
 */
public class TokenResp implements Request {
    @RequestField
    private String token;

    @RequestField
    private String belongId;

    /**
     * Gives the subject that the token was issued for.
     */
    @RequestField
    private String subjectId;

    public void setToken(String token) {
        this.token = token;
    }

    public void setBelongId(String belongId) {
        this.belongId = belongId;
    }

    public void setSubjectId(String subjectId) {
        this.subjectId = subjectId;
    }
}
