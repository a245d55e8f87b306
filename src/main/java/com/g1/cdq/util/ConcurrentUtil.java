package com.g1.cdq.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

public final class ConcurrentUtil {
    private static final long TERMINATION_WAIT_SECONDS = 10;

    private ConcurrentUtil() {
    }

    /**
     * Stops taking tasks, waits a while for running ones to end, then interrupts what is left. An
     * interrupt of the calling thread ends the wait and is kept on the thread.
     */
    public static void shutdown(ExecutorService executor) {
        if (executor == null) {
            return;
        }
        executor.shutdown();
        try {
            if (!executor.awaitTermination(TERMINATION_WAIT_SECONDS, TimeUnit.SECONDS)) {
                executor.shutdownNow();
            }
        } catch (InterruptedException e) {
            executor.shutdownNow();
            Thread.currentThread().interrupt();
        }
    }
}
