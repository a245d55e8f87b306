package com.pb.spectrum.platform.server.runtime.core.component.resource;

import com.pb.spectrum.platform.server.runtime.core.component.remote.RemoteComponentPostProcessor;

import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.context.ApplicationContext;

/**
 * Bean post-processor of a resource's application context. The remote component aspect lives in
 * a parent context, so it does not post-process the resource's beans itself: each bean is handed
 * to it here, and a bean with a method invoker comes back as the proxy that routes its calls.
 */
public class ResourceCachePostProcessor implements BeanPostProcessor {

    private final ApplicationContext applicationContext;

    public ResourceCachePostProcessor(ApplicationContext applicationContext) {
        this.applicationContext = applicationContext;
    }

    @Override
    public Object postProcessAfterInitialization(Object bean, String beanName) {
        if (!applicationContext.containsBean(RemoteComponentPostProcessor.REMOTE_COMPONENT_ASPECT_NAME)) {
            return bean;
        }
        Object aspect = applicationContext.getBean(RemoteComponentPostProcessor.REMOTE_COMPONENT_ASPECT_NAME);
        return aspect instanceof BeanPostProcessor ? ((BeanPostProcessor) aspect).postProcessAfterInitialization(bean, beanName) : bean;
    }
}
