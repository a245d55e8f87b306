package com.pb.spectrum.platform.server.runtime.core.context;

import com.g1.dcg.platform.context.ContextResource;

import java.io.Serializable;
import java.util.Map;

import org.springframework.context.ApplicationContext;

/**
 * Builds child application contexts from XML resources, keyed by name, resource and product.
 */
public interface ApplicationContextResourceManager {

    ContextResource create(String name, String resourceName, String productName,
            Map<String, Serializable> beans, ApplicationContext parentContext);

    void remove(String name, String resourceName, String productName);
}
