/*
 * Keeps entities in a concurrent map keyed by the value of each entity's @Id field, which put
 * finds by reflection; get and remove work on that key directly.
 */
package com.pb.spectrum.api.cache.impl;

import com.pb.spectrum.api.cache.EntityCache;
import com.pb.spectrum.api.persistence.Id;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** An in-memory entity cache; an entity is stored under the value of its {@code @Id} field. */
public class EntityCacheImpl<K, V> implements EntityCache<K, V> {

    private final Map<K, V> entities = new ConcurrentHashMap<>();

    @Override
    public V get(K key) {
        return entities.get(key);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void put(V entity) {
        // An entity with the same id replaces the earlier one; a null id makes the map throw
        // NullPointerException.
        entities.put((K) idOf(entity), entity);
    }

    @Override
    public void remove(K key) {
        entities.remove(key);
    }

    private static Object idOf(Object entity) {
        // Searches the entity's own class first, then each superclass, and returns the first @Id
        // field found; a class chain without one throws IllegalArgumentException.
        for (Class<?> c = entity.getClass(); c != null; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (field.isAnnotationPresent(Id.class)) {
                    try {
                        field.setAccessible(true);
                        return field.get(entity);
                    } catch (IllegalAccessException e) {
                        throw new IllegalStateException(e);
                    }
                }
            }
        }
        throw new IllegalArgumentException("No @Id field in " + entity.getClass().getName());
    }
}
