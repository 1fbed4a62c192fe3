/*
 * Fixed-size byte array with one cursor (position) that single-byte reads and writes advance, plus
 * a data length that callers set separately.
 */
package unnamed;

public class PacketBuffer {
    private int dataLength;

    private int position;

    private byte[] buffer;

    public PacketBuffer() {
        this.buffer = new byte[8192];
    }

    public PacketBuffer(int bufferSize) {
        this.buffer = new byte[bufferSize];
    }

    public void setPosition(int position) {
        this.position = position;
    }

    /**
     * Reserves length bytes and returns their start: from position 10, skip(4) returns 10 and
     * leaves position at 14.
     */
    public int skip(int length) {
        int old = position;
        position += length;
        return old;
    }

    public void advance(int length) {
        this.position += length;
    }

    public byte[] getBuffer() {
        return this.buffer;
    }

    public int getDataLength() {
        return this.dataLength;
    }

    /**
     * Masking gives 0..255, so a stored byte -1 reads as 255.
     */
    public int readUnsignedByte() {
        return buffer[position++] & 0xff;
    }

    public void writeByte(byte value) {
        buffer[position++] = value;
    }

    /**
     * Old contents are dropped; position and dataLength keep their values.
     */
    public void expand(int size) {
        buffer = new byte[size + 1024];
    }

    public void setDataLength(int length) {
        this.dataLength = length;
    }
}
