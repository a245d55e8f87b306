package com.pb.spectrum.platform.server.common.collections.distributed;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A map whose entries are registered per server: a key may hold one value for each server id, and
 * a lookup answers the value registered last among those still present.
 */
public class ServerAwareMap<K, V> {

    private final Map<K, LinkedHashMap<String, V>> entries = new HashMap<>();

    public synchronized void put(K key, String serverId, V value) {
        LinkedHashMap<String, V> values = entries.computeIfAbsent(key, k -> new LinkedHashMap<>());
        values.remove(serverId);
        values.put(serverId, value);
    }

    public synchronized V get(K key) {
        LinkedHashMap<String, V> values = entries.get(key);
        return values == null ? null : last(values);
    }

    public synchronized void remove(K key, String serverId) {
        LinkedHashMap<String, V> values = entries.get(key);
        if (values != null) {
            values.remove(serverId);
            if (values.isEmpty()) {
                entries.remove(key);
            }
        }
    }

    /** Removes every value the server registered. */
    public synchronized void removeServer(String serverId) {
        Iterator<LinkedHashMap<String, V>> it = entries.values().iterator();
        while (it.hasNext()) {
            LinkedHashMap<String, V> values = it.next();
            values.remove(serverId);
            if (values.isEmpty()) {
                it.remove();
            }
        }
    }

    /** The current value of each key, as {@link #get} answers it; a copy. */
    public synchronized Collection<V> getAll() {
        List<V> all = new ArrayList<>();
        for (LinkedHashMap<String, V> values : entries.values()) {
            all.add(last(values));
        }
        return all;
    }

    private V last(LinkedHashMap<String, V> values) {
        V result = null;
        for (V value : values.values()) {
            result = value;
        }
        return result;
    }
}
