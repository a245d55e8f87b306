package com.g1.dcg.server.perfmon;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class MonitorFactory {

    private static final Logger logger = LoggerFactory.getLogger(MonitorFactory.class);

    private MonitorFactory() {
    }

    /**
     * Starts measuring under the given name; stop logs the elapsed time (debug level).
     */
    public static Monitor start(String name) {
        long started = System.nanoTime();
        return () -> logger.debug("{} took {} ms", name, (System.nanoTime() - started) / 1_000_000);
    }
}
