/*
 * Keeps the registered product data in a thread-safe map keyed by id. Listing returns a snapshot
 * of the map.
 */
package com.pb.spectrum.platform.server.config.api.datamanager.impl;

import com.pb.spectrum.api.datamanager.DataDescription;
import com.pb.spectrum.api.datamanager.DataManagerException;
import com.pb.spectrum.platform.server.config.api.datamanager.DataConfigurationProvider;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Registered product data, kept in memory by id; a new import of the same id replaces the old one. */
public class DataConfigurationProviderImpl implements DataConfigurationProvider {

    /**
     * A ConcurrentHashMap lets registration, listing and deletion run from different threads
     * without extra locking.
     */
    private final Map<String, DataDescription> data = new ConcurrentHashMap<>();

    @Override
    public void registerProductData(DataDescription metadata) throws DataManagerException {
        // A description without an id is rejected, since the map cannot hold a null key.
        if (metadata == null || metadata.getId() == null) {
            throw new DataManagerException("Product data without an id");
        }
        data.put(metadata.getId(), metadata);
    }

    @Override
    public Collection<DataDescription> getRegisterProductData() {
        // Copies the values, so later registrations or deletions do not change a list already
        // returned.
        return new ArrayList<>(data.values());
    }

    @Override
    public void deleteProductData(String id) throws DataManagerException {
        // A null id and an id that is not registered both fail with the same exception; the null
        // check comes first because the map rejects null keys.
        if (id == null || data.remove(id) == null) {
            throw new DataManagerException("No product data " + id);
        }
    }
}
