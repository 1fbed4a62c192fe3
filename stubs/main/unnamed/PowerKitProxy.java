/*
 * Stand-in for the device firmware's PowerKit client (the PowerGenie system app, absent on this
 * machine). connect binds once: the first call reports onConnected at once and every later call
 * returns the same object without reporting again. Every request is granted.
 */
package unnamed;

import android.content.Context;
import android.os.RemoteException;

public final class PowerKitProxy {
    private static PowerKitProxy instance;

    private PowerKitProxy() {
    }

    public static synchronized PowerKitProxy connect(Context context, PowerKitListener listener) {
        if (instance == null) {
            instance = new PowerKitProxy();
            if (listener != null) {
                listener.onConnected();
            }
        }
        return instance;
    }

    public boolean applyResource(String category, int type, long durationMs, String reason) throws RemoteException {
        PushLogger.info("power kit stand-in grants " + category + " type " + type + " for " + durationMs + "ms (" + reason + ")");
        return true;
    }

    public boolean setPushMessageType(String businessType, int messageType) throws RemoteException {
        PushLogger.info("power kit stand-in sets push message type " + businessType + "=" + messageType);
        return true;
    }
}
