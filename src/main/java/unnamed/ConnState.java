/*
 * Mutable holder for one connection's connected and secure flags, a time stamp and byte and packet
 * counters, with a single-line text form.
 */
package unnamed;

public class ConnState {
    /**
     * Every field starts at the Java default (false or 0) until its setter runs.
     */
    private boolean connected;
    private boolean secure;
    private long timeStamp;
    private long byteCount;
    private long packetCount;

    public void setConnected(boolean flag)
    {
        connected = flag;
    }

    public void setSecure(boolean flag)
    {
        secure = flag;
    }

    public long getTimeStamp()
    {
        return timeStamp;
    }

    public boolean isConnected()
    {
        return connected;
    }

    public long getByteCount()
    {
        return byteCount;
    }

    public long getPacketCount()
    {
        return packetCount;
    }

    public boolean isSecure()
    {
        return secure;
    }

    public String serialize()
    {
        StringBuilder stringbuilder = new StringBuilder(128);
        // Fields are joined by "|" in the order time stamp, connected, bytes, packets, secure,
        // which is not the setter order; a fresh instance gives "0|false|0|0|false".
        stringbuilder.append(timeStamp).append("|").append(connected).append("|").append(byteCount).append("|").append(packetCount).append("|").append(secure);
        return stringbuilder.toString();
    }

    public void setTimeStamp(long timeStamp)
    {
        this.timeStamp = timeStamp;
    }

    public void setByteCount(long byteCount)
    {
        this.byteCount = byteCount;
    }

    public void setPacketCount(long packetCount)
    {
        this.packetCount = packetCount;
    }

    public ConnState()
    {
    }
}
