/*
 * Encodes command -38 as two bytes: the command id followed by the extra byte.
 */
package unnamed;

public class ReportSwitchCmd extends BaseCommand {
    private byte extra;

    public ReportSwitchCmd(byte extra) {
        super((byte) -38);
        this.extra = extra;
    }

    public byte[] toBytes() {
        return new byte[]{ this.cmdId, this.extra };
    }
}
