package com.pelralia.silvercrestsws.util;

public final class ByteConstants {

    public static final byte[] PREFIX_ONE = {0x71, 0x50};
    public static final byte[] PREFIX_TWO = {(byte) 0x88, (byte) 0x98};
    public static final byte[] MASK_SUFFIX = {0, 0, (byte) 0xff, (byte) 0xff};
    public static final byte[] MASK_LAST = {0, 0, 0, (byte) 0xff};
    public static final byte[] ZERO_ADDRESS = new byte[4];
}
