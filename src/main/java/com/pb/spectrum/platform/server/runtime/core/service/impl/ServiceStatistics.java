/*
 * Holds three counters for one service that only grow until reset. ServiceRuntimeStatus increments
 * them, and they are read through the public getters.
 */
package com.pb.spectrum.platform.server.runtime.core.service.impl;

import java.io.Serializable;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Request counts of one service: requested, started on a pooled process, and finished.
 */
public class ServiceStatistics implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String serviceName;
    /**
     * AtomicLong lets concurrent requests increment a counter without a lock.
     */
    private final AtomicLong requested = new AtomicLong();
    private final AtomicLong executing = new AtomicLong();
    private final AtomicLong finished = new AtomicLong();

    ServiceStatistics(String serviceName) {
        this.serviceName = serviceName;
    }

    public String getServiceName() {
        return serviceName;
    }

    public long getRequestedCount() {
        return requested.get();
    }

    public long getExecutingCount() {
        return executing.get();
    }

    public long getFinishedCount() {
        return finished.get();
    }

    void requested() {
        requested.incrementAndGet();
    }

    void executing() {
        executing.incrementAndGet();
    }

    void finished() {
        finished.incrementAndGet();
    }

    void reset() {
        // The three counters are zeroed by three separate atomic sets, not as one step, so a
        // reader at the same moment may see a mix of old and zeroed values.
        requested.set(0);
        executing.set(0);
        finished.set(0);
    }
}
