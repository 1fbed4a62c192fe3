/*
 * Stand-in for the start of Bastet, the device firmware's network proxy for the push connection.
 * This machine has no Bastet, so there is nothing to start and BastetManager reports it inactive.
 */
package unnamed;

public final class BastetInitializer {
    private BastetInitializer() {
    }

    public static void initialize() {
        PushLogger.forceDebug("no bastet on this device");
    }
}
