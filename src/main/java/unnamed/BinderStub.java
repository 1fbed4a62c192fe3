/*
 * Turns incoming binder transactions into calls on the three abstract methods a subclass
 * implements. onTransact checks the interface token on each numbered transaction and reads the
 * typed arguments in the order the client wrote them. Only checkNotification gets a reply written;
 * unknown codes go to Binder.
 */
package unnamed;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

import com.huawei.android.pushagent.core.aidl.DataBuffer;

/**
 * The service's binder interface for client apps; a client writes the same descriptor.
 * Transactions: 1 call (oneway,
 * deprecated), 2 asyncCall (oneway; the reply comes through the AidlCallback), 3 checkNotification.
 */
public abstract class BinderStub extends Binder implements IInterface {
    static final String DESCRIPTOR = "com.huawei.android.pushagent.core.aidl.IPushRequestService";

    static final int TRANSACTION_CALL = 1;

    static final int TRANSACTION_ASYNC_CALL = 2;

    static final int TRANSACTION_CHECK_NOTIFICATION = 3;

    /**
     * Registering this object under the descriptor lets queryLocalInterface in the same process
     * return it directly.
     */
    protected BinderStub() {
        this.attachInterface(this, DESCRIPTOR);
    }

    public abstract void call(DataBuffer dataBuffer) throws RemoteException;

    public abstract void asyncCall(DataBuffer dataBuffer, AidlCallback aidlCallback) throws RemoteException;

    public abstract Bundle checkNotification(Bundle bundle) throws RemoteException;

    @Override
    public IBinder asBinder() {
        return this;
    }

    @Override
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        switch (code) {
            case IBinder.INTERFACE_TRANSACTION:
                reply.writeString(DESCRIPTOR);
                return true;
            case TRANSACTION_CALL:
                // enforceInterface throws SecurityException when the client wrote a different
                // descriptor, so call is never reached.
                data.enforceInterface(DESCRIPTOR);
                this.call(data.readTypedObject(DataBuffer.CREATOR));
                return true;
            case TRANSACTION_ASYNC_CALL:
                data.enforceInterface(DESCRIPTOR);
                // The buffer must be read before the callback binder, because that is the order in
                // which the client wrote them.
                DataBuffer dataBuffer = data.readTypedObject(DataBuffer.CREATOR);
                this.asyncCall(dataBuffer, AidlCallback.Stub.asInterface(data.readStrongBinder()));
                return true;
            case TRANSACTION_CHECK_NOTIFICATION:
                data.enforceInterface(DESCRIPTOR);
                Bundle result = this.checkNotification(data.readTypedObject(Bundle.CREATOR));
                // The no-exception marker must come before the result, or the client cannot parse
                // the reply; a null result is written as a null marker.
                reply.writeNoException();
                reply.writeTypedObject(result, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                return true;
            default:
                return super.onTransact(code, data, reply, flags);
        }
    }
}
