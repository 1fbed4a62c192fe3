/*
 * Records who sent a request. The constructor copies these values out of a RequestHeader once: the
 * calling package, its SDK version, the origin package, fingerprint, app ids, origin SDK version
 * and transaction id. Only the transaction id has a getter, and toString gives a readable summary
 * for logs.
 */
package unnamed;

import com.huawei.android.pushagent.core.transport.RequestHeader;

public final class ClientIdentity {
    private final String clientPackageName;
    private final long sdkVersion;
    private String originPackageName;
    private String originFingerprint;
    private String originAppId;
    private String originHostAppId;
    private long originSdkVersion;
    @FieldTag
    private String transactionId;

    public ClientIdentity(RequestHeader header) {
        this.clientPackageName = header.getPackageName();
        this.sdkVersion = header.getSdkVersion();
        this.originPackageName = header.getOriginPackageName();
        this.originFingerprint = header.getOriginFingerprint();
        this.originAppId = header.getOriginAppId();
        this.originHostAppId = header.getOriginHostAppId();
        this.originSdkVersion = header.getOriginSdkVersion();
        this.transactionId = header.getTransactionId();
    }

    public String getTransactionId() {
        return this.transactionId;
    }

    @Override
    public String toString() {
        // The summary leaves out originFingerprint and transactionId. 256 is only the builder's
        // starting capacity, and it grows if the values are longer.
        return new StringBuilder(256).
                append("ClientIdentity{").append("packageName: ").
                append(this.clientPackageName).append(", ")
                .append("sdkVersion: ").append(this.sdkVersion).
                append(", ")
                .append("originPackageName: ").
                        append(this.originPackageName).append(", ")
                .append("originAppId: ").append(this.originAppId).
                append(", ")
                .append("originHostAppId: ").
                append(this.originHostAppId).append(", ")
                .append
                        ("originSdkVersion: ").
                        append(this.originSdkVersion).append('}').toString();
    }
}
