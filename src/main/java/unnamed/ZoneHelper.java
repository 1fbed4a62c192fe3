package unnamed;

import java.util.TimeZone;

/**
 * The device's time zone, sent as "zoneId" when it registers, e.g. "Europe/Paris".
 */
public final class ZoneHelper {
    private ZoneHelper() {
    }

    public static String getZoneId() {
        return TimeZone.getDefault().getID();
    }
}
