/*
 * Keeps one process-wide record of recent network result codes, up to ten. With them it holds the
 * time of the first code in seconds, a level, and the network type and signal score taken at that
 * moment. All access is synchronized on the class. add fills the record, serialize and restore
 * turn it into a '#'-separated string and back, and reset returns it to the empty state the static
 * block sets up.
 */
package unnamed;

import android.text.TextUtils;

public class NetRecord {
    /**
     * Zero means nothing has been recorded since the last reset, and serialize then returns an
     * empty string.
     */
    private static long lastTime = 0x0L;
    /**
     * Starts at 4; within the record interval, a code with a lower level than the current one goes
     * to the front.
     */
    private static byte level = 4;

    /**
     * Unused slots hold -1.
     */
    private static final short codes[] = new short[10];
    private static short counts = 0;
    private static int netType = -1;
    private static int score = 0;

    private NetRecord() {

    }

    static  {

        int i;
        for (i = 0; i < 10; i++)
            codes[i] = -1;

    }

    public static void add(int code, byte newLevel) {
        synchronized (NetRecord.class) {
            long now = System.currentTimeMillis() / 1000L;
            // The first code after a reset captures the time, level, network type and score, then
            // falls through and is appended like any other code.
            if (lastTime == 0L) {
                lastTime = now;
                level = newLevel;
                netType = AppContext.getInstance().getNetworkType();
                score = NetworkStateMonitor.getInstance().getSignalQuality(netType, code);
            } else if (newLevel < level && lastTime + PushConfig.getInstance().getRecordInterval() >= now) {
                // a lower level inside the interval puts the code in front
                level = newLevel;
                short index;
                // When the array is full, index 9 makes the shift overwrite the last code, which
                // is lost; otherwise counts grows by one. Example: codes 5,6 with counts 2 and a
                // new lower-level code 7 give index 2, then 7,5,6 with counts 3.
                if (counts == 10)
                    index = 9;
                else
                    index = counts++;
                for (int j = index; j > 0; j--)
                    codes[j] = codes[j - 1];

                codes[0] = (short) code;
                return;
            }
            // Outside that case codes are appended in arrival order, and once ten are held further
            // codes are dropped.
            if (counts < 10) {
                codes[counts++] = (short) code;
            }
        }
    }

    public static void restore(String s) {
        synchronized (NetRecord.class) {
            if (TextUtils.isEmpty(s))
                return;
            // The layout is lastTime#level#netType#score followed by the codes, the order
            // serialize writes. More than four parts are required, so a string with no codes is
            // ignored, and a malformed number throws NumberFormatException.
            String parts[] = s.split("#");
            if (parts.length <= 4)
                return;
            lastTime = Long.parseLong(parts[0]);
            level = Byte.parseByte(parts[1]);
            netType = Integer.parseInt(parts[2]);
            score = Integer.parseInt(parts[3]);
            counts = (short) (parts.length - 4);
            for (int i = 4; i < parts.length; i++)
                codes[i - 4] = Short.parseShort(parts[i]);

            // A restored leading 200 becomes 201 while the current millisecond time is less than
            // 90000 past the context's connect time.
            if (codes[0] == 200 && System.currentTimeMillis() - AppContext.getInstance().getConnectTime() < 90000L)
                codes[0] = 201;
        }
    }

    public static void reset() {
        synchronized (NetRecord.class) {
            counts = 0;
            lastTime = 0L;
            level = 4;
            netType = -1;
            score = 0;
            for (int i = 0; i < 10; i++)
                codes[i] = -1;

        }
    }

    public static String codesToString() {
        synchronized (NetRecord.class) {
            StringBuilder stringbuilder = new StringBuilder(64);
            // Codes are joined by '#' with no trailing separator, so 304 and 88 give "304#88";
            // with no codes the result is empty.
            for (int i = 0; i < counts; i++)
                if (i != counts - 1)
                    stringbuilder.append(codes[i]).append("#");
                else
                    stringbuilder.append(codes[i]);

            return stringbuilder.toString();
        }
    }

    public static long getLastTime() {
        synchronized (NetRecord.class) {
            return lastTime;
        }
    }

    public static int getScore() {
        synchronized (NetRecord.class) {
            return score;
        }
    }

    public static String serialize() {
        synchronized (NetRecord.class) {
            if (lastTime == 0L)
                return "";
            // Example: lastTime 1000, level 3, netType 1, score 2 and codes 304, 88 give
            // "1000#3#1#2#304#88", which restore parses back to the same values.
            StringBuilder stringbuilder = new StringBuilder(128);
            stringbuilder.append(lastTime).append("#");
            stringbuilder.append(level).append("#");
            stringbuilder.append(netType).append("#");
            stringbuilder.append(score).append("#");
            for (int i = 0; i < counts; i++)
                if (i != counts - 1)
                    stringbuilder.append(codes[i]).append("#");
                else
                    stringbuilder.append(codes[i]);

            return stringbuilder.toString();
        }
    }

    public static int getNetType() {
        synchronized (NetRecord.class) {
            return netType;
        }
    }

}
