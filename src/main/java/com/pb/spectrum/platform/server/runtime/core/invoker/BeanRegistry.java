package com.pb.spectrum.platform.server.runtime.core.invoker;

import java.util.Collection;

import org.springframework.context.ApplicationContext;

/** The beans that the server's registries hold, by name; a deployed module's context joins them. */
public interface BeanRegistry {
    Collection<String> getBeanNames();

    Object getBean(String beanName);

    void register(ApplicationContext moduleContext);

    void unregister(ApplicationContext moduleContext);
}
