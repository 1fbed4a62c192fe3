/*
 * Binder entry point for client requests. asyncCall checks the buffer and runs the request on
 * AsyncTaskRunner. There, RequestRegistry picks a handler by URI, the header and request are
 * filled from the buffer's bundles, and the handler runs. Replies go back through a ResponseSender
 * bound to the caller's callback, URI and version.
 */
package unnamed;

import android.os.Bundle;

import com.huawei.android.pushagent.core.aidl.DataBuffer;
import com.huawei.android.pushagent.core.transport.RequestHeader;

public class RequestBinder extends BinderStub {
    @Override
    @Deprecated
    public void call(DataBuffer dataBuffer) {
        PushLogger.errorMessage("The deprecated method is called.");
    }

    @Override
    public void asyncCall(DataBuffer dataBuffer, AidlCallback aidlCallback) {
        // A buffer missing its header or body is only logged; the callback is not invoked, so the
        // caller gets no reply.
        if (dataBuffer == null || dataBuffer.header == null || dataBuffer.body == null) {
            PushLogger.errorMessage("dataBuffer must not be null or invalid.");
        } else {
            AsyncTaskRunner.execute(() -> this.handleRequestAsync(dataBuffer, aidlCallback));
        }
    }

    @Override
    public Bundle checkNotification(Bundle bundle) {
        PushLogger.forceInfoMessage("start to check notification");
        return NotificationRightChecker.queryNotificationChannel(bundle);
    }

    private void handleRequest(DataBuffer dataBuffer, Responder responder) {
        // An unknown URI gets error 807135002 before any request object is created.
        RequestHandler handler = RequestRegistry.createHandler(dataBuffer.uri);
        if (handler == null) {
            responder.respondError(807135002);
        } else {
            RequestHeader requestHeader = new RequestHeader();
            ParcelUtils.fromBundle(dataBuffer.header, requestHeader);
            Request request = handler.createRequest();
            ParcelUtils.fromBundle(dataBuffer.body, request);
            ClientIdentity clientId = new ClientIdentity(requestHeader);
            if (PushLogger.isDebugEnabled()) {
                PushLogger.forceDebug("Request, URI, clientId: " + clientId);
            }

            try {
                // requestInfo and responder are assigned just before handle, because handlers read
                // them during onRequest.
                handler.requestInfo = clientId;
                handler.responder = responder;
                handler.handle(request);
            } catch (Exception e) {
                // Any exception from the handler becomes error 807135001, which can follow a reply
                // the handler has already sent.
                responder.respondError(807135001);
                PushLogger.errorMessage("Request occur exception: " + e);
            }

            // reset clears the per-call fields after every request, whether handle returned
            // normally or threw.
            handler.reset();
        }
    }

    private void handleRequestAsync(DataBuffer dataBuffer, AidlCallback callback) {
        ResponseSender sender = new ResponseSender(callback, dataBuffer.uri, dataBuffer.version);
        this.handleRequest(dataBuffer, sender);
    }

}
