/*
 * Builds child Spring contexts from XML bean definitions and tracks them by name, resource and
 * product. create() makes a GenericApplicationContext under the parent, adds caller-supplied
 * singletons and a stage post-processor, loads the XML and refreshes. The result is stored under
 * that triple. remove() takes the entry out of the map and calls the resource's remove(), which
 * finds the post-processor again through POST_PROCESSOR_NAME. The stage runtime manager and
 * configuration provider setters should be called before create(), since both are passed into each
 * post-processor's registration support.
 */
package com.pb.spectrum.platform.server.runtime.core.context.impl;

import com.g1.dcg.platform.context.ContextResource;
import com.g1.dcg.platform.context.ContextResourceManager;
import com.g1.dcg.platform.context.ContextResourceManagerFactory;
import com.pb.spectrum.platform.server.config.api.stage.StageConfigurationProvider;
import com.pb.spectrum.platform.server.runtime.core.context.ApplicationContextResourceManager;
import com.pb.spectrum.platform.server.runtime.core.deploy.car.StageRegistrationSupport;
import com.pb.spectrum.platform.server.runtime.core.deploy.car.StageRuntimeAnnotationPostProcessor;
import com.pb.spectrum.platform.server.runtime.core.stage.StageRuntimeManager;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.springframework.beans.factory.xml.XmlBeanDefinitionReader;
import org.springframework.context.ApplicationContext;
import org.springframework.context.support.GenericApplicationContext;

public class ApplicationContextResourceManagerImpl implements ApplicationContextResourceManager, ContextResourceManagerFactory {


    /**
     * Shared with ApplicationContextResourceImpl, which looks the post-processor up by this bean
     * name when removing a context.
     */
    static final String POST_PROCESSOR_NAME = "Stage.PostProcessor"; 
    
    /**
     * Synchronized so concurrent create and remove calls can update the map; entries match only
     * through ContextResourceKey equality on the same name, resource and product.
     */
    private Map<ContextResourceKey, ContextResource> contextResources = Collections.synchronizedMap(new HashMap<ContextResourceKey, ContextResource>());
    private StageRuntimeManager stageRuntimeManager = null;
    private StageConfigurationProvider stageConfigurationProvider = null;

    
    public ApplicationContextResourceManagerImpl() {
    }
    
    public void setStageRuntimeManager(StageRuntimeManager stageRuntimeManager)
    {
        this.stageRuntimeManager = stageRuntimeManager;
    }
    
    
    public void setStageConfigurationProvider(StageConfigurationProvider stageConfigurationProvider)
    {
        this.stageConfigurationProvider = stageConfigurationProvider;
    }

    
    
    @Override
    public ContextResource create(String name, String resourceName, String productName, Map<String, Serializable> beans, ApplicationContext parentContext) {
        assert (name != null) : "name cannot be null";
        assert (productName != null) : "productName cannot be null";
        assert (resourceName != null) : "resourceName cannot be null";
                
        // parentContext must not be null: its class loader, display name and application name are
        // all read here. For parent "app", name "s", resource "r.xml", product "p" the display
        // name becomes "app-s-r.xml-p".
        GenericApplicationContext applicationContext = new GenericApplicationContext(parentContext);
        applicationContext.setClassLoader(parentContext.getClassLoader());
        applicationContext.setDisplayName(parentContext.getDisplayName() + "-" + name + "-" + resourceName + "-" + productName);

        // add additional beans
        if (beans != null) {
            // Registered as ready-made singletons before refresh so that beans defined in the XML
            // can depend on them.
            beans.forEach((k, v) -> applicationContext.getBeanFactory().registerSingleton(k, v));
        }
         
        StageRegistrationSupport stageRegSupport = new StageRegistrationSupport(name, productName, null, parentContext.getApplicationName(), stageRuntimeManager, stageConfigurationProvider);

        StageRuntimeAnnotationPostProcessor stageRuntimeAnnotationPostProcessor = new StageRuntimeAnnotationPostProcessor();
        stageRuntimeAnnotationPostProcessor.setStageRegistrationSupport(stageRegSupport);
        // Added to the bean factory before refresh, since refresh creates the singletons this
        // post-processor must see. It is also registered as a singleton so it can later be fetched
        // by name.
        applicationContext.getBeanFactory().addBeanPostProcessor(stageRuntimeAnnotationPostProcessor);
        applicationContext.getBeanFactory().registerSingleton(POST_PROCESSOR_NAME, stageRuntimeAnnotationPostProcessor);
            
        
        // load the bean definitions from the given resource
        XmlBeanDefinitionReader beanDefinitionReader = new XmlBeanDefinitionReader(applicationContext);
        // resourceName is read as a Spring resource location; a bad or unreadable location fails
        // here, before the context is refreshed or stored.
        beanDefinitionReader.loadBeanDefinitions(resourceName);

        applicationContext.refresh();
        
        ContextResource contextResource = new ApplicationContextResourceImpl(name, applicationContext);
        // A later create with the same triple replaces this map entry.
        contextResources.put(new ContextResourceKey(name, resourceName, productName), contextResource);
        return contextResource;
        
    }

    @Override
    public void remove(String name, String resourceName, String productName) {
        
        // Unknown keys are a no-op; the map entry is dropped before the resource's own remove()
        // runs.
        ContextResource contextResource = contextResources.remove(new ContextResourceKey(name, resourceName, productName));
        if (contextResource != null) {
            contextResource.remove(); 
        }
    }

    /**
     * Returns a new manager bound to this object and the given context; it does not create or
     * store any context itself.
     */
    public ContextResourceManager create(String resourceName, String productName,
            ApplicationContext applicationContext) {
        return new ContextResourceManagerImpl(resourceName, productName, this, applicationContext);
    }

}
