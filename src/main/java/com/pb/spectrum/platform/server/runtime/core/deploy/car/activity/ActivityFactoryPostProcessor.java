package com.pb.spectrum.platform.server.runtime.core.deploy.car.activity;

import com.pb.spectrum.platform.server.runtime.core.processflow.ActivitySpecification;

import java.util.Collection;

import org.springframework.beans.factory.config.BeanPostProcessor;

/**
 * Collects the process-flow activities that the beans of a CAR define.
 */
public class ActivityFactoryPostProcessor implements BeanPostProcessor {

    public Collection<ActivitySpecification> getActivitySpecifications() {
        throw new UnsupportedOperationException("Not yet: Process flows: submit, wait, stop, activity registry, status, notifications and the scheduled runner");
    }
}
