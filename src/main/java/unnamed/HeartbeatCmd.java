package unnamed;

public class HeartbeatCmd extends BaseCommand {

    public HeartbeatCmd() {
        super((byte) -37);
    }

    public byte[] toBytes() {
        // The heartbeat frame is the single command id byte.
        return new byte[] {cmdId};
    }
}
