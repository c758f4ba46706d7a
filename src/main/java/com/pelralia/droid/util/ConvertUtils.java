/*
 * Forwards to ByteUtils without changing arguments or results.
 */
package com.pelralia.droid.util;

/** Conversions under the names some callers use; the work is done by {@link ByteUtils}. */
public class ConvertUtils {

    /** Four bytes, big-endian. */
    public static byte[] fromInt(int value) {
        // E.g. 1 gives {0, 0, 0, 1}.
        return ByteUtils.toBytes(value);
    }

    /** Two hex chars per byte. */
    public static String toHexString(byte[] data) {
        return ByteUtils.bytesToHex(data);
    }

}
