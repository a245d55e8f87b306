package com.pb.spectrum.platform.server.runtime.core.service.impl.pool;

/**
 * Keeps a pool per registered service.
 */
public interface ServiceDataflowPoolManager {

    /** The service's pool, or null when it has none. */
    ServicePool getPool(String serviceName);
}
