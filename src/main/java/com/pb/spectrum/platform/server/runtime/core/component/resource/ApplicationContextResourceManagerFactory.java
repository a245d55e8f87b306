/*
 * Builds a ResourceManagerImpl for resources backed by a Spring application context. The setters
 * store shared collaborators, and create reads them at call time, so they must be set before
 * create; any field left unset is passed on as null. For matching metadata, create sets up a new
 * ApplicationContextResourceController with the metadata's resource name and these collaborators,
 * hands it to the manager, and then initializes the manager.
 */
package com.pb.spectrum.platform.server.runtime.core.component.resource;

import com.g1.dcg.component.resource.ApplicationContextResourceMetadata;
import com.g1.dcg.component.resource.ResourceException;
import com.g1.dcg.component.resource.ResourceManager;
import com.g1.dcg.component.resource.ResourceManagerFactory;
import com.g1.dcg.component.resource.ResourceMetadata;
import com.pb.spectrum.api.security.ProductSecurityManager;
import com.pb.spectrum.platform.server.config.api.resource.ProductResourceConfigurationProvider;
import com.pb.spectrum.platform.server.config.api.stage.StageConfigurationProvider;
import com.pb.spectrum.platform.server.runtime.api.dataflow.webservice.rest.RESTAdapterRuntimeManager;
import com.pb.spectrum.platform.server.runtime.core.resource.ProductResourceRuntimeManager;
import com.pb.spectrum.platform.server.runtime.core.stage.StageRuntimeManager;

import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextException;

/**
 * <p>
 * The factory of {@link ResourceManager} objects. This factory will create new {@link ResourceManager} instances with
 * the {@link ApplicationContextResourceController} controller of {@link Resource} objects.
 * </p>
 * <p>
 * The factory uses several collaborators to carry out the work
 * </p>
 * 
 */
public class ApplicationContextResourceManagerFactory implements ResourceManagerFactory {

    /**
     * Each controller sets this class loader on every application context it creates.
     */
    private ClassLoader classLoader;

    private StageRuntimeManager stageRuntimeManager;

    private StageConfigurationProvider stageConfigurationProvider;

    private RESTAdapterRuntimeManager adapterRuntimeManager;
    
    /**
     * Each resource context the controller creates uses this as its parent. The controller also
     * reads this context's application name when it builds StageRegistrationSupport, so it must be
     * set before the controller creates a resource.
     */
    private ApplicationContext parentApplicationContext;

    private ProductResourceRuntimeManager productResourceRuntimeManager;
    
	/**
	 * Passed both to the controller, which gives it to RemoteComponentPostProcessor, and to the
	 * resource manager.
	 */
	private String product;
	
	/**
	 * Passed only to the controller, which uses it when it builds StageRegistrationSupport.
	 */
	private String productGroup;

    private ProductResourceConfigurationProvider productResourceConfigurationProvider;
    
    private ProductSecurityManager productSecurityManager;
    
    public void setProduct(String product) {
        this.product = product;
    }

    public void setProductGroup(String productGroup) {
        this.productGroup = productGroup;
    }
    
    public void setClassLoader(ClassLoader classLoader) {
        this.classLoader = classLoader;
    }

    public void setStageRuntimeManager(StageRuntimeManager stageRuntimeManager) {
        this.stageRuntimeManager = stageRuntimeManager;
    }

    public void setStageConfigurationProvider(StageConfigurationProvider stageConfigurationProvider) {
        this.stageConfigurationProvider = stageConfigurationProvider;
    }

    public void setAdapterRuntimeManager(RESTAdapterRuntimeManager adapterRuntimeManager) {
        this.adapterRuntimeManager = adapterRuntimeManager;
    }
    
    public void setProductSecurityManager(ProductSecurityManager productSecurityManager) {
        this.productSecurityManager = productSecurityManager;
    }

    public void setParentApplicationContext(ApplicationContext parentApplicationContext) {
        this.parentApplicationContext = parentApplicationContext;
    }    
    
    public void setProductResourceRuntimeManager(ProductResourceRuntimeManager runtimeMgr) {
        this.productResourceRuntimeManager = runtimeMgr;
    }
    
    public void setProductResourceConfigurationProvider(ProductResourceConfigurationProvider configProvider) {
        this.productResourceConfigurationProvider = configProvider;
    }

    /**
     * <p>
     * {@inheritDoc}
     * </p>
     * <p>
     * This method will create a new {@link ResourceManager} object based on the type of context metadata provided. If
     * the provided metadata is not of type {@link ApplicationContextResourceMetadata}, an exception will be thrown
     * </p>
     */
    public ResourceManager create(ResourceMetadata metadata) {
        // The manager is built before the type check but is returned only from the matching
        // branch.
        ResourceManagerImpl resourceManager = new ResourceManagerImpl();

        if (metadata instanceof ApplicationContextResourceMetadata) {
            try {
                ApplicationContextResourceMetadata contextMetadata = (ApplicationContextResourceMetadata) metadata;

                // A new controller is made for each manager, so every manager keeps its own
                // resource name. The controller loads bean definitions from "classpath*:" plus
                // that name.
                ApplicationContextResourceController resourceFactory = new ApplicationContextResourceController();
                // Only this value comes from the metadata; the other controller settings come from
                // this factory's shared fields.
                resourceFactory.setResourceName(contextMetadata.getResourceName());
                resourceFactory.setClassLoader(this.classLoader);
                resourceFactory.setParentApplicationContext(parentApplicationContext);

                resourceFactory.setStageRuntimeManager(stageRuntimeManager);
                resourceFactory.setStageConfigurationProvider(stageConfigurationProvider);
                resourceFactory.setAdapterRuntimeManager(adapterRuntimeManager);
                resourceFactory.setProduct(product);
                resourceFactory.setProductGroup(productGroup);

                resourceManager.setResourceFactory(resourceFactory);
                resourceManager.setProduct(product);
                resourceManager.setProductResourceRuntimeManager(productResourceRuntimeManager);
                resourceManager.setProductResourceConfigurationProvider(productResourceConfigurationProvider);
                resourceManager.setProductSecurityManager(productSecurityManager);
                // The manager's name comes from the metadata's module name, not from the resource
                // name given to the controller.
                resourceManager.setName(metadata.getModuleName());
                resourceManager.setDisplayName(metadata.getDisplayName());

                // Runs only after every setter above, so initialization sees a fully configured
                // manager and controller.
                resourceManager.initialize();
            } catch (ResourceException e) {
                // Only ResourceException is wrapped, keeping the original as the cause. Runtime
                // exceptions from initialize pass through unchanged.
                throw new ApplicationContextException("Exception while creating resource", e);
            }
        } else {
            // Any other metadata type fails at once rather than returning an unconfigured manager.
            // The message names the concrete class it was given.
            throw new IllegalArgumentException("Unsupported resource metadata type: " + metadata.getClass().getName());
        }

        return resourceManager;
    }
}
