/*
 * Command base that resets a PacketBuffer before writing into it.
 */
package unnamed;

import java.util.Arrays;

public class BufferedCommand extends BaseCommand {
	public BufferedCommand(byte cmdId) {
		this.cmdId = cmdId;
	}

	/**
	 * Grows the buffer only when it is too small, then zeroes the whole backing array, not just
	 * length bytes, and sets position 0 and the data length.
	 */
	protected void prepareBuffer(int length, PacketBuffer buffer) {
		if (length > buffer.getBuffer().length) {
			buffer.expand(length);
		}
		Arrays.fill(buffer.getBuffer(), (byte) 0);
		buffer.setPosition(0);
		buffer.setDataLength(length);
	}

	public void handle(PacketBuffer buffer) {

	}
}
