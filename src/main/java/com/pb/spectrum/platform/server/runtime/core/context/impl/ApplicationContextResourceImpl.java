/*
 * Wraps one named Spring application context as a ContextResource. Resources are looked up as
 * beans by name. remove() sets the stage post-processor's remove flag and then closes the context,
 * while close() only closes it.
 */
package com.pb.spectrum.platform.server.runtime.core.context.impl;

import com.g1.dcg.platform.context.ContextResource;
import com.pb.spectrum.platform.server.runtime.core.deploy.car.StageRuntimeAnnotationPostProcessor;

import org.springframework.beans.factory.NoSuchBeanDefinitionException;
import org.springframework.context.ConfigurableApplicationContext;

public class ApplicationContextResourceImpl implements ContextResource {
    private String name;
    private ConfigurableApplicationContext applicationContext;

    /**
     * Package-private, so only code in this package, such as the resource manager, builds
     * instances.
     */
    ApplicationContextResourceImpl(String name, ConfigurableApplicationContext applicationContext) {
        this.name = name;
        this.applicationContext = applicationContext;
    }

    public String getName() {
        return name;
    }

    public Object getResource(String name) {
        // Unknown names propagate Spring's bean lookup exception to the caller.
        return applicationContext.getBean(name);
    }

    /**
     * Unlike close(), this sets the post-processor's remove flag before closing. A missing
     * post-processor bean is tolerated, and the context is closed either way.
     */
    @Override
    public void remove() {
        if (applicationContext != null) {
            // mark for removal
            try {
                StageRuntimeAnnotationPostProcessor postProcessor = (StageRuntimeAnnotationPostProcessor) applicationContext
                        .getBeanFactory()
                        .getBean(ApplicationContextResourceManagerImpl.POST_PROCESSOR_NAME);
                // Set before close() so the flag is already set when the context shuts down its
                // beans.
                postProcessor.setRemove(true);
            }
            catch (NoSuchBeanDefinitionException e) {
                // ignore
            }

            applicationContext.close();
        }

    }

    public void close() {
        if (applicationContext != null) {
            applicationContext.close();
        }

    }
}
