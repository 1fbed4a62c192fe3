/*
 * Subclasses implement checkNotification; onTransact reads the caller's Bundle from the parcel,
 * passes it to that method, then writes a no-exception header followed by the returned Bundle.
 */
package unnamed;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

/**
 * A binder that only answers the notification check. Transaction 1: checkNotification.
 */
public abstract class NotificationStub extends Binder implements IInterface {
    static final String DESCRIPTOR = "com.huawei.android.pushagent.core.aidl.INotificationCheck";

    static final int TRANSACTION_CHECK_NOTIFICATION = 1;

    protected NotificationStub() {
        // Registering under DESCRIPTOR lets a same-process lookup of that descriptor get this
        // object itself rather than a proxy.
        this.attachInterface(this, DESCRIPTOR);
    }

    public abstract Bundle checkNotification(Bundle bundle) throws RemoteException;

    @Override
    public IBinder asBinder() {
        return this;
    }

    @Override
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        switch (code) {
            case IBinder.INTERFACE_TRANSACTION:
                // Answers the descriptor query so a caller can confirm which interface it is
                // holding.
                reply.writeString(DESCRIPTOR);
                return true;
            case TRANSACTION_CHECK_NOTIFICATION:
                // A parcel written for another interface fails here, before any Bundle is read.
                data.enforceInterface(DESCRIPTOR);
                Bundle result = this.checkNotification(data.readTypedObject(Bundle.CREATOR));
                reply.writeNoException();
                // A null result is written as a null marker, which the caller reads back as null.
                reply.writeTypedObject(result, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                return true;
            default:
                // Any code other than these two goes to Binder's default handling.
                return super.onTransact(code, data, reply, flags);
        }
    }
}
