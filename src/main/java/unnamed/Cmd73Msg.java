package unnamed;

/**
 * The server's reply (0x49) to a channel detect (0x48). It is forwarded like any message; no
 * handler is registered for it and its body is not read.
 */
public class Cmd73Msg extends BaseMsg {
    @Override
    public BaseMsg decode(PacketBuffer packetBuffer) {
        return this;
    }
}
