/*
 * Registers, lists and deletes product data descriptions.
 */
package com.pb.spectrum.platform.server.config.api.datamanager;

import com.pb.spectrum.api.datamanager.DataDescription;
import com.pb.spectrum.api.datamanager.DataManagerException;

import java.util.Collection;

/** The registered product data. */
public interface DataConfigurationProvider {

    void registerProductData(DataDescription metadata) throws DataManagerException;

    /**
     * Returns the registered product data descriptions.
     */
    Collection<DataDescription> getRegisterProductData();

    void deleteProductData(String id) throws DataManagerException;
}
