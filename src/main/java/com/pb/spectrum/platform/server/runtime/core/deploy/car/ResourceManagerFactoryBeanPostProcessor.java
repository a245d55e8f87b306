/*
 * Swaps each bean that carries application-context resource metadata for a resource manager built
 * from that bean, and remembers which manager came from which bean. postProcessAfterInitialization
 * creates and records the pair. requiresDestruction tells the container which beans were recorded,
 * and postProcessBeforeDestruction removes the pair and closes the manager.
 */
package com.pb.spectrum.platform.server.runtime.core.deploy.car;

import com.g1.dcg.component.resource.ApplicationContextResourceMetadata;
import com.g1.dcg.component.resource.ResourceManager;
import com.g1.dcg.component.resource.ResourceManagerFactory;
import com.pb.spectrum.platform.server.runtime.core.component.resource.ResourceManagerImpl;

import java.util.IdentityHashMap;
import java.util.Map;

import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.config.DestructionAwareBeanPostProcessor;

/**
 * Makes the resource manager of a bean that declares application-context resource metadata,
 * through the "_resourceManagerFactory" singleton of the context: the bean stands for its manager,
 * which is closed when the bean is destroyed.
 */
public class ResourceManagerFactoryBeanPostProcessor implements DestructionAwareBeanPostProcessor {

    private static final String RESOURCE_MANAGER_FACTORY = "_resourceManagerFactory";

    private final BeanFactory beanFactory;
    /**
     * Keyed by instance identity, not equals, and guarded by its own monitor because
     * IdentityHashMap is not thread-safe.
     */
    private final Map<Object, ResourceManager> managers = new IdentityHashMap<>();

    public ResourceManagerFactoryBeanPostProcessor(BeanFactory beanFactory) {
        this.beanFactory = beanFactory;
    }

    @Override
    public Object postProcessAfterInitialization(Object bean, String beanName) {
        if (!(bean instanceof ApplicationContextResourceMetadata)) {
            return bean;
        }
        // The factory is looked up on every call, so the singleton must already exist in the bean
        // factory when the first metadata bean is initialized.
        ResourceManager manager = beanFactory.getBean(RESOURCE_MANAGER_FACTORY, ResourceManagerFactory.class)
                .create((ApplicationContextResourceMetadata) bean);
        synchronized (managers) {
            managers.put(bean, manager);
        }
        // From here on the container keeps and injects the manager, not the bean.
        return manager;
    }

    @Override
    public boolean requiresDestruction(Object bean) {
        synchronized (managers) {
            return managers.containsKey(bean);
        }
    }

    @Override
    public void postProcessBeforeDestruction(Object bean, String beanName) {
        ResourceManager manager;
        synchronized (managers) {
            manager = managers.remove(bean);
        }
        // Only a ResourceManagerImpl is closed here; any other manager, or null for a bean that
        // was never recorded, is simply dropped.
        if (manager instanceof ResourceManagerImpl) {
            ((ResourceManagerImpl) manager).close();
        }
    }
}
