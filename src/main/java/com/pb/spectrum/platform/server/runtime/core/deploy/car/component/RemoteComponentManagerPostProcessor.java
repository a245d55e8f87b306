/*
 * Swaps each remote bean metadata bean for an initialized resource manager. The manager's
 * resources come from a controller wired to the CAR's class loader, parent context and product.
 * All the setters must be called before the first bean is processed, because
 * postProcessAfterInitialization copies their values into each new controller and manager.
 * Managers are recorded per bean instance, reported to the container through requiresDestruction
 * and closed in postProcessBeforeDestruction.
 */
package com.pb.spectrum.platform.server.runtime.core.deploy.car.component;

import com.pb.spectrum.api.security.ProductSecurityManager;
import com.pb.spectrum.platform.server.config.api.resource.ProductResourceConfigurationProvider;
import com.pb.spectrum.platform.server.runtime.core.resource.ProductResourceRuntimeManager;

import com.g1.dcg.component.resource.ResourceException;
import com.pb.spectrum.platform.server.runtime.core.component.RemoteBeanMetadata;
import com.pb.spectrum.platform.server.runtime.core.component.remote.RemoteComponentApplicationContextResourceController;
import com.pb.spectrum.platform.server.runtime.core.component.resource.ResourceManagerImpl;

import java.util.IdentityHashMap;
import java.util.Map;

import org.springframework.beans.factory.BeanInitializationException;
import org.springframework.beans.factory.config.DestructionAwareBeanPostProcessor;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * Registers the remote component managers that the beans of a CAR declare: a RemoteBeanMetadata
 * bean stands for the manager of its module, whose resources each run the component in a child
 * context of the CAR. The manager is closed when the bean is destroyed.
 */
public class RemoteComponentManagerPostProcessor implements DestructionAwareBeanPostProcessor {

    /**
     * Identity-keyed and guarded by its own monitor; a bean has an entry only if its manager
     * initialized.
     */
    private final Map<Object, ResourceManagerImpl> managers = new IdentityHashMap<>();

    private ClassLoader classLoader;
    /**
     * Must be a ConfigurableApplicationContext, because post-processing casts it before handing it
     * to the controller.
     */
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

    @Override
    public Object postProcessAfterInitialization(Object bean, String beanName) {
        if (!(bean instanceof RemoteBeanMetadata)) {
            return bean;
        }
        RemoteBeanMetadata metadata = (RemoteBeanMetadata) bean;
        // A new controller for each bean, so each module's resources are created against that
        // bean's own metadata.
        RemoteComponentApplicationContextResourceController controller = new RemoteComponentApplicationContextResourceController();
        controller.setClassLoader(classLoader);
        controller.setParentApplicationContext((ConfigurableApplicationContext) parentApplicationContext);
        controller.setRemoteBeanMetadata(metadata);
        controller.setProductName(product);

        ResourceManagerImpl manager = new ResourceManagerImpl();
        manager.setResourceFactory(controller);
        manager.setProduct(product);
        // The manager is named after the module and displayed under the metadata's name; for
        // example, module m1 with name Geo gives a manager named m1 shown as Geo.
        manager.setName(metadata.getModule());
        manager.setDisplayName(metadata.getName());
        manager.setProductResourceRuntimeManager(productResourceRuntimeManager);
        manager.setProductResourceConfigurationProvider(productResourceConfigurationProvider);
        manager.setProductSecurityManager(productSecurityManager);
        try {
            // Initialization runs before the manager is recorded, so a failure leaves nothing to
            // close and fails the bean's creation with the bean name in the message.
            manager.initialize();
        } catch (ResourceException e) {
            throw new BeanInitializationException("Error registering the remote component manager " + beanName, e);
        }
        synchronized (managers) {
            managers.put(bean, manager);
        }
        // From here on the container holds the manager in the bean's place.
        return manager;
    }

    @Override
    public boolean requiresDestruction(Object bean) {
        synchronized (managers) {
            return managers.containsKey(bean);
        }
    }

    @Override
    public void postProcessBeforeDestruction(Object bean, String beanName) {
        ResourceManagerImpl manager;
        synchronized (managers) {
            manager = managers.remove(bean);
        }
        // Null when the bean was never recorded or was already destroyed, since the remove above
        // has taken the entry out.
        if (manager != null) {
            manager.close();
        }
    }
}
