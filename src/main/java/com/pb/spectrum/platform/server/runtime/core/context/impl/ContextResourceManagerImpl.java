/*
 * Binds a resource name, product name and parent context to an ApplicationContextResourceManager,
 * so callers that know only a context resource's own name can create and remove it. Each call adds
 * the fixed values and forwards to the shared manager. The class keeps no state beyond those
 * values.
 */
package com.pb.spectrum.platform.server.runtime.core.context.impl;

import com.g1.dcg.platform.context.ContextResource;
import com.g1.dcg.platform.context.ContextResourceManager;
import com.pb.spectrum.platform.server.runtime.core.context.ApplicationContextResourceManager;

import java.io.Serializable;
import java.util.Map;

import org.springframework.context.ApplicationContext;

/**
 * The context resources of one resource name and product, kept by the application context
 * resource manager under the given parent context.
 */
class ContextResourceManagerImpl implements ContextResourceManager {

    private final String resourceName;
    private final String productName;
    private final ApplicationContextResourceManager manager;
    private final ApplicationContext parentContext;

    ContextResourceManagerImpl(String resourceName, String productName,
            ApplicationContextResourceManager manager, ApplicationContext parentContext) {
        this.resourceName = resourceName;
        this.productName = productName;
        this.manager = manager;
        this.parentContext = parentContext;
    }

    @Override
    public ContextResource create(String name, Map<String, Serializable> beans) {
        // The bean map is passed on unchanged, and the stored parent context is handed over as the
        // parent of the context being built.
        return manager.create(name, resourceName, productName, beans, parentContext);
    }

    @Override
    public void remove(String name) {
        manager.remove(name, resourceName, productName);
    }
}
