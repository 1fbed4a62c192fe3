package unnamed;

import java.util.Calendar;

public abstract class TimeUtil {
    /**
     * The next local midnight in milliseconds, so the counting window [expire - 1 day, expire) is
     * the current day.
     */
    public static long getNextExpireTime() {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        calendar.add(Calendar.DAY_OF_MONTH, 1);
        return calendar.getTimeInMillis();
    }
}
