/*
 * Hands out one shared cache factory per schema, created on first request and kept for later
 * calls.
 */
package com.pb.spectrum.platform.server.common.cache.impl;

import com.pb.spectrum.api.cache.EntityCacheFactory;
import com.pb.spectrum.api.persistence.lock.impl.LockFactoryImpl;
import com.pb.spectrum.platform.server.common.cache.EntityCacheFactoryManager;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** One entity cache factory per schema; each is also the schema's lock factory. */
public class EntityCacheFactoryManagerImpl implements EntityCacheFactoryManager {

    private final Map<String, EntityCacheFactory> factories = new ConcurrentHashMap<>();

    @Override
    public EntityCacheFactory create(String schema) {
        // computeIfAbsent is atomic on ConcurrentHashMap, so concurrent first calls for one schema
        // get the same factory; entries are never removed here.
        return factories.computeIfAbsent(schema, s -> new SchemaCacheFactory());
    }

    private static class SchemaCacheFactory extends LockFactoryImpl implements EntityCacheFactory {
    }
}
