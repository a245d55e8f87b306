package com.pb.spectrum.api.cache;

/**
 * Cache of entities keyed by their {@code @Id} field.
 */
public interface EntityCache<K, V> {
    V get(K key);

    void put(V entity);

    void remove(K key);
}
