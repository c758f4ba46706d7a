/*
 * Static helper for closing streams in finally blocks, where a close failure must not replace the
 * real error.
 */
package com.pelralia.droid.util;

import java.io.Closeable;
import java.io.IOException;

public class IoUtils {

    /** Closes c, ignoring null and any IOException. */
    public static void closeQuietly(Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException e) {
                // ignored
            }
        }
    }

}
