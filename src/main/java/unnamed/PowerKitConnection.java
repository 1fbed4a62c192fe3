/*
 * Forwards service binding callbacks into the PowerKitClient it was built with. On connect it
 * stores the binder as a PowerKitService and releases waiters through the latch. On disconnect it
 * clears the service and arms a fresh latch, so the next wait blocks again.
 */
package unnamed;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import java.util.concurrent.CountDownLatch;

class PowerKitConnection implements ServiceConnection {
    final PowerKitClient owner;

    PowerKitConnection(PowerKitClient client) {
        this.owner = client;
    }

    @Override
    public void onServiceConnected(ComponentName className, IBinder iBinder) {
        PushLogger.forceInfoMessage("Power kit service connected");
        owner.powerKit = PowerKitService.PowerKitStub.asInterface(iBinder);
        owner.connectLatch.countDown();
    }

    @Override
    public void onServiceDisconnected(ComponentName className) {
        PushLogger.forceInfoMessage("Power kit service disconnected");
        owner.powerKit = null;
        owner.connectLatch = new CountDownLatch(1);
    }
}
