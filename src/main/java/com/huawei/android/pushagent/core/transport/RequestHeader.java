package com.huawei.android.pushagent.core.transport;

import unnamed.RequestField;

/**
 * The header of a client's request: who calls, on behalf of whom, and the client's transaction id.
 * Filled from DataBuffer.header by ParcelUtils, keyed by field name.
 */
public class RequestHeader {
    @RequestField
    private String packageName;

    @RequestField
    private long sdkVersion;

    @RequestField
    private String originPackageName;

    @RequestField
    private String originFingerprint;

    @RequestField
    private String originAppId;

    @RequestField
    private String originHostAppId;

    @RequestField
    private long originSdkVersion;

    @RequestField
    private String transactionId;

    public String getPackageName() {
        return this.packageName;
    }

    public long getSdkVersion() {
        return this.sdkVersion;
    }

    public String getOriginPackageName() {
        return this.originPackageName;
    }

    public String getOriginFingerprint() {
        return this.originFingerprint;
    }

    public String getOriginAppId() {
        return this.originAppId;
    }

    public String getOriginHostAppId() {
        return this.originHostAppId;
    }

    public long getOriginSdkVersion() {
        return this.originSdkVersion;
    }

    public String getTransactionId() {
        return this.transactionId;
    }
}
