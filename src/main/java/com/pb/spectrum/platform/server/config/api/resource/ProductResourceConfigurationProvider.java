/*
 * Declares the product resource store: listing configurations by product and module, fetching one
 * by identifier, creating, the temp create, update and delete operations, and registering or
 * unregistering a product's resource managers. Registration takes a whole product with its
 * modules, while unregistration names one product and module.
 */
package com.pb.spectrum.platform.server.config.api.resource;

import java.util.Collection;

/** Stores product resource configurations and the resource managers registered per product. */
public interface ProductResourceConfigurationProvider {

    Collection<ProductResourceConfiguration> listProductResourceConfigurations(String product, String module)
            throws ProductResourceConfigurationException;

    ProductResourceConfiguration get(ProductResourceIdentifier id) throws ProductResourceConfigurationException;

    void create(ProductResourceConfiguration configuration) throws ProductResourceConfigurationException;

    void tempCreate(ProductResourceConfiguration configuration) throws ProductResourceConfigurationException;

    void tempUpdate(ProductResourceConfiguration configuration) throws ProductResourceConfigurationException;

    void tempDelete(ProductResourceIdentifier id) throws ProductResourceConfigurationException;

    void registerResourceManager(ProductRegistration registration);

    void unregisterResourceManager(String product, String module);
}
