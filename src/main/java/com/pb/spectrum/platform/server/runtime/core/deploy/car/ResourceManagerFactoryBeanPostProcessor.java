package com.pb.spectrum.platform.server.runtime.core.deploy.car;

import org.springframework.beans.factory.config.BeanPostProcessor;

/**
 * Makes the resource manager of a bean that declares application-context resource metadata.
 */
public class ResourceManagerFactoryBeanPostProcessor implements BeanPostProcessor {
}
