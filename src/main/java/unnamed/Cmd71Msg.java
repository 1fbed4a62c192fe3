package unnamed;

/**
 * The server's heartbeat reply, 0x47 to a 0x46 heartbeat and 0x55 to a 0x54 one. Its body is
 * not read: PushSocketThread only cancels the response timeout. The id stays -1 here so that
 * CommandFactory sets the one it arrived with.
 */
public class Cmd71Msg extends BaseMsg {
    @Override
    public BaseMsg decode(PacketBuffer packetBuffer) {
        return this;
    }
}
