/*
 * Decodes a single result byte that follows the command id; until decode runs, getResult reports
 * 1.
 */
package unnamed;

public class ResultMsg extends BaseMsg {
    private byte result = (byte) 1;

    public ResultMsg() {
        super((byte) 65);
    }

    public byte getResult() {
        return this.result;
    }

    @Override
    public BaseMsg decode(PacketBuffer packetBuffer) {
        this.result = (byte) packetBuffer.readUnsignedByte();
        return this;
    }
}
