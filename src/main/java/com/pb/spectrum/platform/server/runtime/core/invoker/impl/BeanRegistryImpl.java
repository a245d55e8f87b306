package com.pb.spectrum.platform.server.runtime.core.invoker.impl;

import com.pb.spectrum.platform.server.runtime.core.invoker.BeanRegistry;

import java.util.Arrays;
import java.util.Collection;

import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

/** The singleton beans of the server's context, by name (prototypes are not created). */
public class BeanRegistryImpl implements BeanRegistry, ApplicationContextAware {

    private ApplicationContext applicationContext;

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) {
        this.applicationContext = applicationContext;
    }

    @Override
    public Collection<String> getBeanNames() {
        return Arrays.asList(applicationContext.getBeanNamesForType(Object.class, false, true));
    }

    @Override
    public Object getBean(String beanName) {
        return applicationContext.getBean(beanName);
    }
}
