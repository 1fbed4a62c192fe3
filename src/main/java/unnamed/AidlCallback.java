/*
 * Binder callback interface with a single one-way method that carries a DataBuffer between
 * processes. Stub.asInterface returns the local object when the binder lives in this process, and
 * otherwise wraps the binder in Proxy. Proxy.deliver marshals the buffer under the interface
 * token. On the receiving side, Stub.onTransact checks that token, rebuilds the buffer and calls
 * deliver. Both sides must agree on transaction code 1 and on the leading int that marks a null
 * buffer.
 */
package unnamed;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.huawei.android.pushagent.core.aidl.DataBuffer;

public interface AidlCallback extends IInterface {

    void deliver(DataBuffer dataBuffer) throws RemoteException;


    abstract class Stub extends Binder implements AidlCallback {

        public static AidlCallback asInterface(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            }
            // queryLocalInterface returns non-null only for an object in this process registered
            // under this descriptor, so same-process calls skip marshalling.
            IInterface iInterface = iBinder.queryLocalInterface("com.huawei.android.pushagent.core.aidl.IAIDLCallback");
            if (iInterface != null && (iInterface instanceof AidlCallback)) {
                return (AidlCallback) iInterface;
            }
            return new Proxy(iBinder);
        }

        public static AidlCallback getDefaultImpl() {
            return Proxy.defaultImpl;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case IBinder.INTERFACE_TRANSACTION:
                    reply.writeString("com.huawei.android.pushagent.core.aidl.IAIDLCallback");
                    return true;
                case 1:
                    data.enforceInterface("com.huawei.android.pushagent.core.aidl.IAIDLCallback");
                    // Reads the presence flag written by Proxy.deliver, where 0 means the sender
                    // passed null.
                    DataBuffer dataBuffer = data.readInt() != 0 ? DataBuffer.CREATOR.createFromParcel(data) : null;
                    this.deliver(dataBuffer);
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        static class Proxy implements AidlCallback {
            public static AidlCallback defaultImpl;
            private IBinder remote;

            Proxy(IBinder iBinder) {
                this.remote = iBinder;
            }

            @Override
            public IBinder asBinder() {
                return this.remote;
            }

            @Override
            public void deliver(DataBuffer dataBuffer) throws RemoteException {
                Parcel parcel = Parcel.obtain();
                try {
                    parcel.writeInterfaceToken("com.huawei.android.pushagent.core.aidl.IAIDLCallback");
                    if (dataBuffer != null) {
                        parcel.writeInt(1);
                        dataBuffer.writeToParcel(parcel, 0);
                    } else {
                        parcel.writeInt(0);
                    }

                    // Flag 1 is IBinder.FLAG_ONEWAY, so no reply parcel is used and the call does
                    // not wait. When transact returns false and a default implementation has been
                    // set, the same buffer is delivered to that implementation instead.
                    if (this.remote.transact(1, parcel, null, 1) || Stub.getDefaultImpl() == null) {
                        return;
                    }

                    Stub.getDefaultImpl().deliver(dataBuffer);
                } finally {
                    // Recycling in finally returns the pooled parcel even when transact throws.
                    parcel.recycle();
                }

            }
        }
    }
}
