package com.pelralia.droid.util;

/** Other name of {@link ByteUtils}. */
public class ByteUtil extends ByteUtils {
}
