package com.pb.spectrum.platform.server.runtime.core.component.resource;

import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.context.ApplicationContext;

/**
 * Bean post-processor of a resource's application context.
 */
public class ResourceCachePostProcessor implements BeanPostProcessor {

    private final ApplicationContext applicationContext;

    public ResourceCachePostProcessor(ApplicationContext applicationContext) {
        this.applicationContext = applicationContext;
    }
}
