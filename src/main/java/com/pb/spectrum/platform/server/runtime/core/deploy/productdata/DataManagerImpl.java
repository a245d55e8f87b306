/*
 * Implements DataManager by passing product data registration, listing and deletion straight to a
 * DataConfigurationProvider, which must be set through its setter before any of these methods is
 * called.
 */
package com.pb.spectrum.platform.server.runtime.core.deploy.productdata;

import com.pb.spectrum.api.datamanager.DataDescription;
import com.pb.spectrum.api.datamanager.DataManager;
import com.pb.spectrum.api.datamanager.DataManagerException;
import com.pb.spectrum.platform.server.config.api.datamanager.DataConfigurationProvider;

import java.util.Collection;

/**
 * DataManager implementation for storing product data metadata
 */
public class DataManagerImpl implements DataManager
{
    private DataConfigurationProvider dataConfigurationManager;
    
    public void setDataConfigurationProvider(DataConfigurationProvider dataConfigurationManager)
    {
        this.dataConfigurationManager = dataConfigurationManager;
    }
    
    @Override
    public void registerProductData(DataDescription metadata) throws DataManagerException
    {
        // The metadata, and any DataManagerException, pass through unchanged between caller and
        // provider.
        dataConfigurationManager.registerProductData(metadata);
    }

    public Collection<DataDescription> getRegisterProductData() {
        return dataConfigurationManager.getRegisterProductData();
    }

    public void deleteProductData(String id) throws DataManagerException {
        // Deletion by id is left entirely to the provider, including what happens for an unknown
        // id.
        dataConfigurationManager.deleteProductData(id);
    }
}
