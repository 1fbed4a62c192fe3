/*
 * Stand-in for Bastet, the device firmware's network proxy that can keep the push connection
 * alive on the push service's behalf. This machine has no Bastet, so it is never active or
 * running, and pausing or stopping it changes nothing.
 */
package unnamed;

public final class BastetManager {
    private static final BastetManager INSTANCE = new BastetManager();

    private BastetManager() {
    }

    public static BastetManager getInstance() {
        return INSTANCE;
    }

    public boolean isActive() {
        return false;
    }

    public boolean isBastetRunning() {
        return false;
    }

    public void pause() {
        PushLogger.forceDebug("no bastet to pause");
    }

    public void stopBastet() {
        PushLogger.forceDebug("no bastet to stop");
    }
}
