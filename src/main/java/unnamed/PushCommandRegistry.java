/*
 * Maps a message's command id and sub-command id to the handler that processes it. The static
 * table is filled once when the class loads, and getHandler returns null for any pair not in it.
 */
package unnamed;

import android.util.SparseArray;

public abstract class PushCommandRegistry {
    private static SparseArray<BaseHandler> handlers = new SparseArray<>(13);

    static {
        handlers.put(toCommandKey((byte) 65, (byte) -1), new RegisterResultHandler());
        handlers.put(toCommandKey((byte) 68, (byte) -1), new DownlinkMsgProcessor());
        handlers.put(toCommandKey((byte) 67, (byte) -9), new ReportResultHandler());
        handlers.put(toCommandKey((byte) 67, (byte) -7), new DecoupledPushProcessor());
        handlers.put(toCommandKey((byte) 67, (byte) -5), new UpdateChannelProcessor());
        handlers.put(toCommandKey((byte) 67, (byte) -12), new ClientInfoHandler());
        // Sub-commands -15 and -13 each get their own UpStreamRspProcessor instance.
        handlers.put(toCommandKey((byte) 67, (byte) -15), new UpStreamRspProcessor());
        handlers.put(toCommandKey((byte) 67, (byte) -13), new UpStreamRspProcessor());
        handlers.put(toCommandKey((byte) 67, (byte) -8), new XmppDeliveryHandler());
        handlers.put(toCommandKey((byte) 67, (byte) -31), new QueryTaskResponseHandler());
        handlers.put(toCommandKey((byte) 67, (byte) -30), new WiseTaskRequestHandler());
        handlers.put(toCommandKey((byte) 67, (byte) -3), new NotifySwitchResultHandler());
    }

    /**
     * Puts cmd in the upper bits and the sub-command's unsigned byte in the low 8 bits. For
     * example, cmd 67 with sub -9 gives (67 << 16) + 247 = 4391159. The mask stops negative
     * sub-command ids from sign-extending into the cmd bits.
     */
    private static int toCommandKey(byte cmd, byte subCmd) {
        return (cmd << 16) + (subCmd & 0xFF);
    }

    public static BaseHandler getHandler(BaseMsg msg) {
        int commandKey = toCommandKey(msg.getCmdId(), msg.getSubCmdId());
        return handlers.get(commandKey);
    }
}
