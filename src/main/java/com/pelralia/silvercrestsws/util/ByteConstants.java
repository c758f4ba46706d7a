/*
 * Fixed byte arrays shared by name across the app; ZERO_ADDRESS is four zero bytes, the length
 * CipherUtils.formatIpAddress accepts.
 */
package com.pelralia.silvercrestsws.util;

public final class ByteConstants {

    public static final byte[] DISCOVERY_AUTH = {0x71, 0x50};
    public static final byte[] CLOUD_AUTH = {(byte) 0x88, (byte) 0x98};
    public static final byte[] SWITCH_ON = {0, 0, (byte) 0xff, (byte) 0xff};
    public static final byte[] SWITCH_OFF = {0, 0, 0, (byte) 0xff};
    public static final byte[] ZERO_ADDRESS = new byte[4];
}
