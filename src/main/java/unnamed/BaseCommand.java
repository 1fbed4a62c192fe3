/*
 * Base for protocol commands carrying a command id and a sub-command id, both -1 until set;
 * CommandFactory relies on that -1 to fill in the id of a freshly created message.
 */
package unnamed;

import java.io.Serializable;

public abstract class BaseCommand implements Serializable {
	protected byte cmdId;
	protected byte subCmdId;

	public BaseCommand() {
		cmdId = -1;
		subCmdId = -1;
	}

	public BaseCommand(byte cmdId) {
		this.cmdId = cmdId;
		subCmdId = -1;
	}

	public String getCmdName() {
		return BitUtil.toHexString(cmdId);
	}

	public byte getCmdId() {
		return cmdId;
	}

	public byte getSubCmdId() {
		return subCmdId;
	}

	public String getSubCmdName(){
		return BitUtil.toHexString(subCmdId);
	}

	public void setCmdId(final byte id) {
		cmdId = id;
	}

	public void setSubCmdId(final byte id) {
		subCmdId = id;
	}
}
