package com.pb.spectrum.platform.server.runtime.core.invoker;

import java.util.Collection;

/** The beans that the server's registries hold, by name. */
public interface BeanRegistry {
    Collection<String> getBeanNames();

    Object getBean(String beanName);
}
