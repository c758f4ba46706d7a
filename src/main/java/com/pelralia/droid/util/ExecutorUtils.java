/*
 * Static helper that ends an executor without a null check at each call site.
 */
package com.pelralia.droid.util;

import java.util.concurrent.ExecutorService;

public class ExecutorUtils {

    /** Stops the executor and interrupts its running task; null is ignored. */
    public static void shutdown(ExecutorService executor) {
        if (executor != null) {
            executor.shutdownNow();
        }
    }

}
