package unnamed;

public class HeartbeatCmd extends BaseMsg {

    public HeartbeatCmd() {
        super((byte) -37);
    }

    public byte[] toBytes() {
        // The heartbeat frame is the single command id byte.
        return new byte[] {cmdId};
    }

    @Override
    public BaseMsg decode(PacketBuffer packetBuffer) {
        // The frame holds nothing past the command id, which SecureChannel has already read.
        return this;
    }
}
