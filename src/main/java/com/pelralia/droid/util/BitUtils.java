/*
 * Adds setBit to the inherited byte helpers.
 */
package com.pelralia.droid.util;

/** Bit helpers; isBitSet comes from {@link ByteUtils}. */
public class BitUtils extends ByteUtils {

    /** Returns b with the given bit (0 = least significant) set or cleared. */
    public static byte setBit(byte b, int bit, boolean value) {
        // E.g. setBit(0x05, 1, true) gives 0x07, and setBit(0x05, 0, false) gives 0x04.
        return value ? (byte) (b | (1 << bit)) : (byte) (b & ~(1 << bit));
    }

}
