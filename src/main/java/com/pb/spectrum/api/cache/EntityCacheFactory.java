package com.pb.spectrum.api.cache;

/**
 * Entity cache factory of one CAR schema, offered to CAR beans as {@code Platform.EntityCacheFactory}.
 */
public interface EntityCacheFactory {
}
