package com.huawei.android.pushagent.datatype.http.server;

import unnamed.JsonName;

/**
 * Reply of the configuration server: a result (0 = success) and the configuration, a JSON object
 * whose keys are those of PushConfig.
 */
public class TrsRsp {
    /**
     * Stays -1 when there was no reply or it carried no result.
     */
    @JsonName(name = "result")
    private int result = -1;

    @JsonName(name = "config")
    private String config;

    public int getResult() {
        return result;
    }

    /**
     * The configuration object as JSON text; null when the reply had none.
     */
    public String getConfig() {
        return config;
    }
}
