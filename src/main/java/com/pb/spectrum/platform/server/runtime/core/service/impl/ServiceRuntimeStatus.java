/*
 * Keeps per-service request counters in a concurrent map keyed by service name. register must come
 * first: the counting and reset calls look the name up and do nothing when no entry exists.
 */
package com.pb.spectrum.platform.server.runtime.core.service.impl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Statistics of each registered service. Calls for a service that is not registered are ignored.
 */
class ServiceRuntimeStatus {

    /**
     * ConcurrentHashMap, so lookups from counting calls can run alongside register and unregister
     * without extra locking.
     */
    private final Map<String, ServiceStatistics> statistics = new ConcurrentHashMap<>();

    void register(String serviceName) {
        // putIfAbsent keeps the existing counters when a name is registered twice, so registering
        // again does not zero its counts.
        statistics.putIfAbsent(serviceName, new ServiceStatistics(serviceName));
    }

    void unregister(String serviceName) {
        statistics.remove(serviceName);
    }

    Collection<ServiceStatistics> getStatistics() {
        // A copied list of the map's values. The elements are the live ServiceStatistics objects,
        // so their counts keep changing after this returns.
        return new ArrayList<>(statistics.values());
    }

    void reset(String serviceName) {
        ServiceStatistics stats = statistics.get(serviceName);
        if (stats != null) {
            stats.reset();
        }
    }

    void serviceProcessRequested(String serviceName) {
        ServiceStatistics stats = statistics.get(serviceName);
        if (stats != null) {
            stats.requested();
        }
    }

    void serviceProcessExecuting(String serviceName) {
        ServiceStatistics stats = statistics.get(serviceName);
        if (stats != null) {
            stats.executing();
        }
    }

    void serviceProcessFinished(String serviceName) {
        ServiceStatistics stats = statistics.get(serviceName);
        if (stats != null) {
            stats.finished();
        }
    }
}
