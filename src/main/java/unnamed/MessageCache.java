package unnamed;

/**
 * The network state the device reports when it registers: whether the system lets the push
 * service use the network (0 allow, 1 limit) and for how long that state has held. The device
 * reports an unlimited network.
 */
public final class MessageCache {
    private MessageCache() {
    }

    public static int getLockState() {
        return 0;
    }

    public static long getDuration() {
        return 0L;
    }
}
