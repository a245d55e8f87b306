/*
 * Keeps configurations in a concurrent map keyed by their identifier, and registered modules in
 * another keyed by "product/module". Create, update and delete each use one atomic map call, so
 * concurrent callers cannot both succeed at creating the same identifier. Lookups of missing
 * entries return null or an empty list rather than throwing.
 */
package com.pb.spectrum.platform.server.config.api.resource.impl;

import com.pb.spectrum.platform.server.config.api.resource.ModuleRegistration;
import com.pb.spectrum.platform.server.config.api.resource.ProductRegistration;
import com.pb.spectrum.platform.server.config.api.resource.ProductResourceConfiguration;
import com.pb.spectrum.platform.server.config.api.resource.ProductResourceConfigurationException;
import com.pb.spectrum.platform.server.config.api.resource.ProductResourceConfigurationProvider;
import com.pb.spectrum.platform.server.config.api.resource.ProductResourceIdentifier;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

/** Product resource configurations and the registered resource managers, kept in memory. */
public class ProductResourceConfigurationProviderImpl implements ProductResourceConfigurationProvider {

    /**
     * Keys compare by value, since ProductResourceIdentifier defines equals and hashCode over its
     * three parts.
     */
    private final Map<ProductResourceIdentifier, ProductResourceConfiguration> configurations = new ConcurrentHashMap<>();
    /** The registered modules, keyed by product and module name. */
    private final Map<String, ModuleRegistration> modules = new ConcurrentHashMap<>();

    @Override
    public Collection<ProductResourceConfiguration> listProductResourceConfigurations(String product, String module) {
        // Matches product and module exactly; a null argument matches nothing, and the result is a
        // new list.
        return configurations.values().stream()
                .filter(c -> c.getId().getProduct().equals(product) && c.getId().getModule().equals(module))
                .collect(Collectors.toList());
    }

    @Override
    public ProductResourceConfiguration get(ProductResourceIdentifier id) {
        return configurations.get(id);
    }

    @Override
    public void create(ProductResourceConfiguration configuration) throws ProductResourceConfigurationException {
        // putIfAbsent checks and inserts in one step, so of two racing creates for the same id,
        // one stores its configuration and the other throws.
        if (configurations.putIfAbsent(configuration.getId(), configuration) != null) {
            throw new ProductResourceConfigurationException("Resource already exists: " + configuration.getId().getName());
        }
    }

    @Override
    public void tempCreate(ProductResourceConfiguration configuration) throws ProductResourceConfigurationException {
        // Behaves exactly like create.
        create(configuration);
    }

    @Override
    public void tempUpdate(ProductResourceConfiguration configuration) throws ProductResourceConfigurationException {
        // replace only acts when the id is already stored, so an update never creates an entry.
        if (configurations.replace(configuration.getId(), configuration) == null) {
            throw new ProductResourceConfigurationException("No such resource: " + configuration.getId().getName());
        }
    }

    @Override
    public void tempDelete(ProductResourceIdentifier id) throws ProductResourceConfigurationException {
        // Deleting an id that is not stored throws instead of passing silently.
        if (configurations.remove(id) == null) {
            throw new ProductResourceConfigurationException("No such resource: " + id.getName());
        }
    }

    @Override
    public void registerResourceManager(ProductRegistration registration) {
        for (ModuleRegistration module : registration.getModules()) {
            // Registering the same product and module again replaces the earlier module
            // registration.
            modules.put(registration.getName() + "/" + module.getName(), module);
        }
    }

    @Override
    public void unregisterResourceManager(String product, String module) {
        // Removing a module that was never registered does nothing.
        modules.remove(product + "/" + module);
    }
}
