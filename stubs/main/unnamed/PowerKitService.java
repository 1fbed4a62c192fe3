/*
 * Stand-in for the device firmware's PowerKit binder interface (the PowerGenie system service,
 * absent on this machine). PowerKitClient binds the service and reads the binder through
 * PowerKitStub.asInterface; whatever binder arrives, the answer is a stand-in that grants every
 * request.
 */
package unnamed;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface PowerKitService extends IInterface {
    boolean applyResource(String pkg, boolean apply, String category, int type, long durationMs, String reason) throws RemoteException;

    abstract class PowerKitStub extends Binder implements PowerKitService {
        public static PowerKitService asInterface(IBinder binder) {
            return new Granting();
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }

    final class Granting extends PowerKitStub {
        @Override
        public boolean applyResource(String pkg, boolean apply, String category, int type, long durationMs, String reason) {
            PushLogger.info("power kit stand-in grants " + category + " type " + type + " to " + pkg + " for " + durationMs + "ms (" + reason + ")");
            return true;
        }
    }
}
