package com.pb.spectrum.platform.server.common.cache;

import com.pb.spectrum.api.cache.EntityCacheFactory;

public interface EntityCacheFactoryManager {

    /** The entity cache factory of a schema (a CAR's name). */
    EntityCacheFactory create(String schema);
}
