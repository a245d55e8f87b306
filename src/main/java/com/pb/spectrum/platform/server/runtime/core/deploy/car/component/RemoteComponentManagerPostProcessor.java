package com.pb.spectrum.platform.server.runtime.core.deploy.car.component;

import com.pb.spectrum.api.security.ProductSecurityManager;
import com.pb.spectrum.platform.server.config.api.resource.ProductResourceConfigurationProvider;
import com.pb.spectrum.platform.server.runtime.core.resource.ProductResourceRuntimeManager;

import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.context.ApplicationContext;

/**
 * Registers the remote component managers that the beans of a CAR declare.
 */
public class RemoteComponentManagerPostProcessor implements BeanPostProcessor {

    private ClassLoader classLoader;
    private ApplicationContext parentApplicationContext;
    private ProductResourceRuntimeManager productResourceRuntimeManager;
    private ProductSecurityManager productSecurityManager;
    private ProductResourceConfigurationProvider productResourceConfigurationProvider;
    private String product;

    public void setClassLoader(ClassLoader classLoader) {
        this.classLoader = classLoader;
    }

    public void setParentApplicationContext(ApplicationContext parentApplicationContext) {
        this.parentApplicationContext = parentApplicationContext;
    }

    public void setProductResourceRuntimeManager(ProductResourceRuntimeManager productResourceRuntimeManager) {
        this.productResourceRuntimeManager = productResourceRuntimeManager;
    }

    public void setProductSecurityManager(ProductSecurityManager productSecurityManager) {
        this.productSecurityManager = productSecurityManager;
    }

    public void setProductResourceConfigurationProvider(
            ProductResourceConfigurationProvider productResourceConfigurationProvider) {
        this.productResourceConfigurationProvider = productResourceConfigurationProvider;
    }

    public void setProduct(String product) {
        this.product = product;
    }
}
