/*
 * Creates the manager of context resources for one resource name and product within a given Spring
 * application context.
 */
package com.g1.dcg.platform.context;

import org.springframework.context.ApplicationContext;

public interface ContextResourceManagerFactory {

    ContextResourceManager create(String resourceName, String productName, ApplicationContext applicationContext);
}
