/*
 * Turns a received command id into a decoded message: it looks up the message class, creates it by
 * reflection, fills in the id when the class leaves it at -1, and lets the message decode the
 * packet body. Unknown ids are logged and give null.
 */
package unnamed;

import android.util.SparseArray;

/**
 * 描述：指令工厂类。维护指令标识与指令类型的映射，用于创建指令
 **/
public abstract class CommandFactory {
	private static final SparseArray<Class<?>> commandTypes;

	static {
		commandTypes = new SparseArray<Class<?>>(8);

		// Keys are signed byte values, so an id byte 0xDB arrives as -37; ids 71 and 85 both build
		// a Cmd71Msg.
		commandTypes.put(-37, HeartbeatCmd.class);
		commandTypes.put(65, ResultMsg.class);
		commandTypes.put(68, PushMessage.class);
		commandTypes.put(67, CmdMsg.class);
		commandTypes.put(71, Cmd71Msg.class);
		commandTypes.put(73, Cmd73Msg.class);
		commandTypes.put(85, Cmd71Msg.class);
	}

	/**
	 * 根据收到的消息解码为指令
	 * @param commandId 指令唯一标识
	 * @param packetBuffer 消息体
	 * @return 解码后的指令 {@link BaseMsg}
	 * @throws IllegalAccessException 无法访问指令类的构造方法
	 * @throws InstantiationException 无法实例化指令类
	 */
	public static BaseMsg createCommand(byte commandId, PacketBuffer packetBuffer)
		throws IllegalAccessException, InstantiationException {
		Class<?> clz = commandTypes.get(commandId);
		if (clz == null) {
			PushLogger.error(
				"cmdId:" + commandId + " is not exist");
			return null;
		}

		BaseMsg msg;
		// Needs an accessible no-argument constructor, and the class must extend BaseMsg.
		msg = (BaseMsg) clz.newInstance();
		if (msg.getCmdId() == -1) {
			msg.setCmdId(commandId);
		}
		return msg.decode(packetBuffer);
	}
}
