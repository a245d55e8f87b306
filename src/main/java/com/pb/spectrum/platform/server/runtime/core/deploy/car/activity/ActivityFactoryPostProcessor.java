/*
 * Keeps every bean that is an activity specification, in the order the container finishes them,
 * and passes each bean on unchanged.
 */
package com.pb.spectrum.platform.server.runtime.core.deploy.car.activity;

import com.pb.spectrum.platform.server.runtime.core.processflow.ActivitySpecification;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.springframework.beans.factory.config.BeanPostProcessor;

/**
 * Collects the process-flow activities that the beans of a CAR define.
 */
public class ActivityFactoryPostProcessor implements BeanPostProcessor {
    /**
     * Copy-on-write so that the live list the getter hands out can be iterated while more beans
     * are still being added.
     */
    private final List<ActivitySpecification> specifications = new CopyOnWriteArrayList<>();

    @Override
    public Object postProcessAfterInitialization(Object bean, String beanName) {
        if (bean instanceof ActivitySpecification) {
            specifications.add((ActivitySpecification) bean);
        }
        return bean;
    }

    public Collection<ActivitySpecification> getActivitySpecifications() {
        return specifications;
    }
}
