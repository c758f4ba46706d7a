/*
 * Static conversions between bytes, hex text, binary text, and big-endian shorts and ints; nothing
 * keeps state.
 */
package com.pelralia.droid.util;

/**
 * Byte helpers for the frame codec. Multi-byte values are big-endian; hex text is written in
 * upper case and read in either case.
 */
public class ByteUtils {

    /** True for null or an empty array. */
    public static boolean isEmpty(byte[] data) {
        return data == null || data.length == 0;
    }

    /** "AABBCCDDEEFF" gives 6 bytes; null or "" gives an empty array. */
    public static byte[] hexToBytes(String hex) {
        if (hex == null) {
            return new byte[0];
        }
        // An odd length drops the last char: "ABC" gives one byte, 0xAB; a non-hex pair throws
        // NumberFormatException.
        byte[] ret = new byte[hex.length() / 2];
        for (int i = 0; i < ret.length; i++) {
            // "C1" parses to 193, and the cast keeps the low 8 bits, giving -63.
            ret[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return ret;
    }

    /** Two hex chars, e.g. "C1", give one byte; null or "" gives 0. */
    public static byte hexToByte(String hex) {
        byte[] data = hexToBytes(hex);
        return data.length == 0 ? 0 : data[0];
    }

    /** Two upper-case hex chars per byte, no separators. */
    public static String bytesToHex(byte[] data) {
        StringBuilder sb = new StringBuilder();
        for (byte b : data) {
            // Masking with 0xFF stops a negative byte widening to a negative int, so -63 prints
            // "C1"; data must not be null.
            sb.append(String.format("%02X", b & 0xFF));
        }
        return sb.toString();
    }

    /** Bit 0 is the least significant bit. */
    public static boolean isBitSet(byte b, int bit) {
        return ((b >> bit) & 0x01) == 1;
    }

    public static byte[] toBytes(short value) {
        // E.g. 0x1234 gives {0x12, 0x34}; the cast keeps the low byte of each shift.
        return new byte[]{(byte) (value >> 8), (byte) value};
    }

    public static byte[] toBytes(int value) {
        return new byte[]{(byte) (value >> 24), (byte) (value >> 16), (byte) (value >> 8), (byte) value};
    }

    /** Reads the first two bytes; later bytes are ignored. */
    public static short bytesToShort(byte[] data) {
        // Masking stops negative bytes from sign-extending: {0x12, 0x34} gives 0x1234; fewer than
        // two bytes throws.
        return (short) (((data[0] & 0xFF) << 8) | (data[1] & 0xFF));
    }

    /** Reads the first four bytes. */
    public static int bytesToInt(byte[] data) {
        // Fewer than four bytes throws ArrayIndexOutOfBoundsException.
        return ((data[0] & 0xFF) << 24) | ((data[1] & 0xFF) << 16) | ((data[2] & 0xFF) << 8) | (data[3] & 0xFF);
    }

    /** Eight binary digits, most significant first: "10000101" gives (byte) 0x85. */
    public static byte parseBinary(String bits) {
        // The int 133 casts to -123; a longer string keeps only its low eight bits.
        return (byte) Integer.parseInt(bits, 2);
    }

}
