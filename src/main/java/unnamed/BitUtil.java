package unnamed;

import java.util.Locale;

/**
 * Byte, hex and bit helpers for the socket frames. Multi-byte values are big-endian (network
 * order) and unsigned: a frame is [id][2-byte length][body], and the length counts the whole frame.
 */
public abstract class BitUtil {
    private static final char[] HEX_DIGITS = "0123456789abcdef".toCharArray();

    /**
     * Two lowercase hex digits without "0x", e.g. -14 gives "f2".
     */
    public static String toHexString(byte value) {
        return String.format(Locale.ENGLISH, "%02x", value & 0xff);
    }

    /**
     * Lowercase hex of the whole array; null gives "".
     */
    public static String toHexString(byte[] data) {
        if (data == null) {
            return "";
        }
        return toHexString(data, 0, data.length);
    }

    /**
     * Lowercase hex of data[offset, offset+length). A null array or an out-of-range slice gives "".
     * hexToBytes turns the result back into the same bytes.
     */
    public static String toHexString(byte[] data, int offset, int length) {
        if (data == null || offset < 0 || length < 0 || offset + length > data.length) {
            return "";
        }
        char[] chars = new char[length * 2];
        for (int i = 0; i < length; i++) {
            int b = data[offset + i] & 0xff;
            chars[i * 2] = HEX_DIGITS[b >>> 4];
            chars[i * 2 + 1] = HEX_DIGITS[b & 0x0f];
        }
        return new String(chars);
    }

    /**
     * Either case is accepted. Null, an odd length or a non-hex character gives an empty array.
     */
    public static byte[] hexToBytes(String hex) {
        if (hex == null || hex.length() % 2 != 0) {
            return new byte[0];
        }
        byte[] out = new byte[hex.length() / 2];
        for (int i = 0; i < out.length; i++) {
            int high = Character.digit(hex.charAt(i * 2), 16);
            int low = Character.digit(hex.charAt(i * 2 + 1), 16);
            if (high < 0 || low < 0) {
                return new byte[0];
            }
            out[i] = (byte) ((high << 4) | low);
        }
        return out;
    }

    public static boolean isBitSet(int value, int bit) {
        return ((value >> bit) & 1) == 1;
    }

    /**
     * Bits lo..hi inclusive, shifted down to bit 0; getBits(v, 2, 3) is a 2-bit field.
     */
    public static int getBits(int value, int lo, int hi) {
        return (value >>> lo) & fieldMask(lo, hi);
    }

    /**
     * Replaces bits lo..hi inclusive of origin with the low bits of value.
     */
    public static int setBits(int origin, int value, int lo, int hi) {
        int mask = fieldMask(lo, hi);
        return (origin & ~(mask << lo)) | ((value & mask) << lo);
    }

    private static int fieldMask(int lo, int hi) {
        int width = hi - lo + 1;
        return width >= 32 ? -1 : (1 << width) - 1;
    }

    /**
     * Unsigned big-endian 16-bit value at offset, or -1 when the two bytes are not in the array.
     */
    public static int readShort(byte[] data, int offset) {
        if (data == null || offset < 0 || offset + 2 > data.length) {
            return -1;
        }
        return ((data[offset] & 0xff) << 8) | (data[offset + 1] & 0xff);
    }

    /**
     * Writes value as an unsigned big-endian 16-bit field at offset. Returns false, writing
     * nothing, when value is outside 0..65535 or the two bytes do not fit in the array.
     */
    public static boolean writeShort(int value, byte[] data, int offset) {
        if (data == null || offset < 0 || offset + 2 > data.length || value < 0 || value > 0xffff) {
            PushLogger.error("write short failed, value: " + value + ", offset: " + offset);
            return false;
        }
        data[offset] = (byte) (value >>> 8);
        data[offset + 1] = (byte) value;
        return true;
    }

    /**
     * The 2-byte big-endian length field as a new array.
     */
    public static byte[] lengthToBytes(int length) {
        return new byte[] {(byte) (length >>> 8), (byte) length};
    }

    /**
     * The 4-byte big-endian form of value.
     */
    public static byte[] intToBytes(int value) {
        return new byte[] {(byte) (value >>> 24), (byte) (value >>> 16), (byte) (value >>> 8), (byte) value};
    }
}
