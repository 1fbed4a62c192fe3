package unnamed;

/**
 * Tells the server why the socket is about to go (0 shutdown, 1 airplane mode, 2 Wi-Fi off) with
 * the close frame 0x56, then records the reason in NetRecord.
 */
public class ShutdownReportTask implements Runnable {
    private final byte reason;

    public ShutdownReportTask(byte reason) {
        this.reason = reason;
    }

    @Override
    public void run() {
        TvPowerHandler.sendSocketCloseReason(reason);
        TvPowerHandler.handleShutdownReason(reason);
    }
}
