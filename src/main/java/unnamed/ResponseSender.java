/*
 * Turns handler results into DataBuffers and delivers them through the caller's AidlCallback. Each
 * buffer carries the stored URI and version, a ResponseHeader with the return code, and the
 * response object as body when one is given. respond uses code 0, and respondError sends no body.
 */
package unnamed;

import android.os.Bundle;
import android.os.DeadObjectException;

import com.huawei.android.pushagent.core.aidl.DataBuffer;
import com.huawei.android.pushagent.core.transport.ResponseHeader;

public class ResponseSender implements Responder {

    private final AidlCallback callback;
    private final int version;
    private final String uri;


    public ResponseSender(AidlCallback callback, String uri, int version) {
        this.callback = callback;
        this.uri = uri;
        this.version = version;
    }

    protected void send(int retCode, Request param) {
        DataBuffer dataBuffer = buildBuffer(retCode, param);
        try {
            // A DeadObjectException from the callback is only logged. Any other failure triggers a
            // single retry carrying error 807135001 and no body.
            callback.deliver(dataBuffer);
        } catch (DeadObjectException e) {
            PushLogger.forceError("DeadObjectException when calling AIDL callBack.", e);
        } catch (Exception e) {
            PushLogger.forceError("Exception when calling AIDL callBack.", e);
            sendErrorCallback();
        }
    }

    private void sendErrorCallback() {
        DataBuffer dataBuffer = buildBuffer(807135001, null);
        try {
            callback.deliver(dataBuffer);
        } catch (Exception e) {
            // A failed error callback is logged and not retried again.
            PushLogger.forceError("Exception when calling AIDL callBack.", e);
        }
    }

    private DataBuffer buildBuffer(int retCode, Request param) {
        DataBuffer dataBuffer = new DataBuffer(uri, version);
        if (param != null) {
            // Without a parameter the body stays unset, which is how error replies are built.
            dataBuffer.body = ParcelUtils.toBundle(param, new Bundle());
        }
        dataBuffer.header = ParcelUtils.toBundle(new ResponseHeader(retCode), new Bundle());
        return dataBuffer;
    }

    @Override
    public void respondError(int retCode) {
        send(retCode, null);
    }

    @Override
    public void respond(Request param) {
        send(0, param);
    }

}
