package com.pb.spectrum.platform.server.runtime.core.component.resource;

import com.g1.dcg.component.resource.Resource;
import com.pb.spectrum.platform.server.config.api.stage.StageConfigurationProvider;
import com.pb.spectrum.platform.server.runtime.api.dataflow.webservice.rest.RESTAdapterRuntimeManager;
import com.pb.spectrum.platform.server.runtime.core.component.invoker.stream.VMInfo;
import com.pb.spectrum.platform.server.runtime.core.component.remote.RemoteComponentPostProcessor;
import com.pb.spectrum.platform.server.runtime.core.deploy.car.ResourceManagerFactoryBeanPostProcessor;
import com.pb.spectrum.platform.server.runtime.core.deploy.car.StageRegistrationSupport;
import com.pb.spectrum.platform.server.runtime.core.deploy.car.StageRuntimeAnnotationPostProcessor;
import com.pb.spectrum.platform.server.runtime.core.deploy.car.WebServiceAdaptersAnnotationPostProcessor;
import com.pb.spectrum.platform.server.runtime.core.stage.StageRuntimeManager;

import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.config.PropertyPlaceholderConfigurer;
import org.springframework.beans.factory.xml.XmlBeanDefinitionReader;
import org.springframework.context.ApplicationContext;
import org.springframework.context.support.GenericApplicationContext;

/**
 * <p>
 * Controls the lifecycle of {@link ApplicationContextResource} instances, which are backed by a
 * {@link GenericApplicationContext}.
 * </p>
 * 
 */
public class ApplicationContextResourceController implements ResourceLifecycleController {

    private static final Logger logger = LoggerFactory.getLogger(ApplicationContextResourceController.class);
    /**
     * Key added to the caller's properties so bean definitions can use a ${resource.name}
     * placeholder.
     */
    private static final String RESOURCE_NAME = "resource.name";
    
    private String productGroup;
    private String product;
    private String resourceName;
    private ClassLoader classLoader;
    private ApplicationContext parentApplicationContext;
    private StageRuntimeManager stageRuntimeManager;
    private StageConfigurationProvider stageConfigurationProvider;
    private RESTAdapterRuntimeManager adapterRuntimeManager;

    public void setProduct(String product) {
        this.product = product;
    }

    void setProductGroup(String productGroup) {
        this.productGroup = productGroup;
    }

    void setResourceName(String resourceName) {
        this.resourceName = resourceName;
    }

    public void setClassLoader(ClassLoader classLoader) {
        this.classLoader = classLoader;
    }

    void setParentApplicationContext(ApplicationContext parentApplicationContext) {
        this.parentApplicationContext = parentApplicationContext;
    }

    public void setStageRuntimeManager(StageRuntimeManager stageRuntimeManager) {
        this.stageRuntimeManager = stageRuntimeManager;
    }

    void setStageConfigurationProvider(StageConfigurationProvider stageConfigurationProvider) {
        this.stageConfigurationProvider = stageConfigurationProvider;
    }

    public void setAdapterRuntimeManager(RESTAdapterRuntimeManager adapterRuntimeManager) {
        this.adapterRuntimeManager = adapterRuntimeManager;
    }

    /**
     * <p>
     * {@inheritDoc}
     * </p>
     * <p>
     * The creation process will create a {@link GenericApplicationContext} configured with the given name, loading
     * the bean definitions from the configured resource name.
     * </p>
     */
    public Resource create(String name, Properties properties, int maxActive, VMInfo vmInfo) {
        logger.debug("Creating ApplicationContextResource: {}, {}", name, properties);

        // This is checked only when the JVM runs with assertions enabled.
        assert this.resourceName != null : "Resource name cannot be null";

        // Create application context - passing it the current application context - resources are allowed to
        // use de services of the platform - platform resources are loaded in the "parent" spring application context
        GenericApplicationContext applicationContext = new GenericApplicationContext(parentApplicationContext);

        // Configure the application context
        applicationContext.setClassLoader(this.classLoader);
        // The display name becomes the root name in getVersionInfo and getExpirationInfo.
        applicationContext.setDisplayName(name); // use the resource name as application context name

        // Register resource properties as part of the context
        applicationContext.getBeanFactory().registerSingleton("Resource.ID", name);
        // The same Properties instance is mutated below and handed to the resource, so this bean
        // also sees the resource.name key.
        applicationContext.getBeanFactory().registerSingleton("Resource.Properties", properties);

        // The reader is created after setClassLoader so that the classpath*: lookup goes through
        // the resource's class loader. classpath*: merges definitions from every matching
        // location.
        XmlBeanDefinitionReader xmlReader = new XmlBeanDefinitionReader(applicationContext);
        xmlReader.loadBeanDefinitions("classpath*:" + this.resourceName);

        // Attach a resource manager factory bean post processor
        applicationContext.getBeanFactory().addBeanPostProcessor(new ResourceManagerFactoryBeanPostProcessor(applicationContext));

        // Atach a remote bean post processor
        applicationContext.getBeanFactory().addBeanPostProcessor(new RemoteComponentPostProcessor(this.product, applicationContext, maxActive,
                vmInfo));

        // Atach a resource cache bean post processor
        applicationContext.getBeanFactory().addBeanPostProcessor(new ResourceCachePostProcessor(applicationContext));

        // Create stage supporting class
        StageRegistrationSupport stageRegSupport = new StageRegistrationSupport(name, this.productGroup, null, parentApplicationContext
                .getApplicationName(), this.stageRuntimeManager, this.stageConfigurationProvider);
        // Registered by name so loaded beans can reference it; the annotation post processor below
        // shares this instance.
        applicationContext.getBeanFactory().registerSingleton("Resource.StageRegistrationSupport", stageRegSupport);

        WebServiceAdaptersAnnotationPostProcessor adaptersAnnotationPostProcessor = new WebServiceAdaptersAnnotationPostProcessor();
        adaptersAnnotationPostProcessor.setAdapterRuntimeManager(adapterRuntimeManager);
        applicationContext.getBeanFactory().addBeanPostProcessor(adaptersAnnotationPostProcessor);

        // Attach a post processor to add stage support
        StageRuntimeAnnotationPostProcessor stageRuntimeAnnotationPostProcessor = new StageRuntimeAnnotationPostProcessor();
        stageRuntimeAnnotationPostProcessor.setStageRegistrationSupport(stageRegSupport);
        // Post processors added before refresh() apply to every bean that refresh creates, in the
        // order they were added.
        applicationContext.getBeanFactory().addBeanPostProcessor(stageRuntimeAnnotationPostProcessor);
        // ApplicationContextResource.remove looks this bean up by this exact name; both names must
        // change together.
        applicationContext.getBeanFactory().registerSingleton("ApplicationContextResourceController.PostProcessor",
            stageRuntimeAnnotationPostProcessor);

        // Register a post processor to add the resource name
        PropertyPlaceholderConfigurer propertyPlaceholderConfigurer = new PropertyPlaceholderConfigurer();
        // This mutates the caller's Properties object, and any existing resource.name value is
        // overwritten.
        properties.setProperty(RESOURCE_NAME, name);
        propertyPlaceholderConfigurer.setProperties(properties);
        // Bean factory post processors run during refresh, before any bean is instantiated, so
        // placeholders resolve first.
        applicationContext.addBeanFactoryPostProcessor(propertyPlaceholderConfigurer);

        // Refresh the application context to load the definitions
        applicationContext.refresh();

        // The getVersionInfo call that follows touches every bean, so bean creation failures
        // surface here rather than on first use.
        Resource resource = new ApplicationContextResource(properties, applicationContext);

        // Do inner initialization (give all beans a chance to initialize, like loading versioning information)
        try {
            resource.getVersionInfo();
        } catch (RuntimeException e) {
            // The refreshed context is closed, so a failed resource leaves no beans behind.
            applicationContext.close();
            throw e;
        }

        return resource;
    }

    /**
     * <p>
     * {@inheritDoc}
     * </p>
     * <p>
     * The remove process will, if the specified resource is an instance of {@link ApplicationContextResource}, flag
     * its {@link StageRuntimeAnnotationPostProcessor} for removal and then call the {@link ApplicationContext#close()}
     * method.
     * </p>
     */
    public void remove(Resource resource) {
        performClose(resource, true);
    }

    /**
     * <p>
     * {@inheritDoc}
     * </p>
     * <p>
     * The close process will call the {@link ApplicationContext#close()} method on the specified resource if its an
     * instance of {@link ApplicationContextResource}.
     * </p>
     */
    public void close(Resource resource) {
        performClose(resource, false);
    }

    private void performClose(Resource resource, boolean remove) {
        // Null and other Resource types, such as RemoteBeanResource, are ignored without error.
        if (resource != null && resource instanceof ApplicationContextResource) {
            ApplicationContextResource appContextResource = (ApplicationContextResource) resource;

            if (remove) {
                appContextResource.remove();
            } else {
                appContextResource.close();
            }
        }
    }
}
