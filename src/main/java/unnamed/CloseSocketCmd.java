/*
 * Writes a four-byte close-socket frame: command id 86, a two-byte total length of 4 at the
 * position returned by skip(2), then the reason byte.
 */
package unnamed;

public class CloseSocketCmd extends BufferedCommand {
    private byte reason;

    public CloseSocketCmd(byte reason) {
        super((byte) 86);
        this.reason = reason;
    }

    @Override
    public void handle(PacketBuffer writer) {
        if (PushLogger.isDebugEnabled()) {
            PushLogger.forceDebug("close socket reason is " + ((int) this.reason));
        }
        prepareBuffer(4, writer);
        writer.writeByte(this.cmdId);
        BitUtil.writeShort(4, writer.getBuffer(), writer.skip(2));
        writer.writeByte(this.reason);
    }
}
