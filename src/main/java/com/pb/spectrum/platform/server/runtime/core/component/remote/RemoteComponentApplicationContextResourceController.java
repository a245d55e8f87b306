/*
 * Builds a child Spring application context for each named resource, holding one bean of the
 * metadata's class, and wraps it as an ApplicationContextResource. The setters must run before
 * create, which reads the parent context, class loader, metadata and product name. The singletons
 * registered in the child context ("Resource.ID", "Resource.Properties",
 * "Remote.Component.Metadata") are the beans RemoteComponentPostProcessor looks up to pick the
 * instance id, the properties and the metadata overrides. remove and close delegate to the
 * resource and ignore null.
 */
package com.pb.spectrum.platform.server.runtime.core.component.remote;

import com.g1.dcg.component.resource.Resource;
import com.g1.dcg.component.resource.ResourceException;
import com.pb.spectrum.platform.server.runtime.core.component.RemoteBeanMetadata;
import com.pb.spectrum.platform.server.runtime.core.component.invoker.stream.VMInfo;
import com.pb.spectrum.platform.server.runtime.core.component.resource.ApplicationContextResource;
import com.pb.spectrum.platform.server.runtime.core.component.resource.ResourceCachePostProcessor;
import com.pb.spectrum.platform.server.runtime.core.component.resource.ResourceLifecycleController;

import java.rmi.MarshalledObject;
import java.rmi.activation.ActivationID;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.config.ConstructorArgumentValues;
import org.springframework.beans.factory.config.PropertyPlaceholderConfigurer;
import org.springframework.beans.factory.support.RootBeanDefinition;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.support.GenericApplicationContext;

public class RemoteComponentApplicationContextResourceController implements ResourceLifecycleController {

	private static final Logger logger = LoggerFactory.getLogger(RemoteComponentApplicationContextResourceController.class);

	private static final String RESOURCE_NAME = "resource.name";

	private ClassLoader classLoader;
	private ConfigurableApplicationContext parentApplicationContext;
	private RemoteBeanMetadata remoteBeanMetadata;
	private String product;

	public void setParentApplicationContext(ConfigurableApplicationContext parentApplicationContext) {
		this.parentApplicationContext = parentApplicationContext;
	}

	public void setClassLoader(ClassLoader classLoader) {
		this.classLoader = classLoader;

	}

	public void setRemoteBeanMetadata(RemoteBeanMetadata remoteBeanMetadata) {
		this.remoteBeanMetadata = remoteBeanMetadata;
	}

	public void setProductName(String product) {
		this.product = product;
	}

	@Override
	public Resource create(String name, Properties properties, int maxActive, VMInfo vmInfo) throws ResourceException {
		logger.debug("Creating ApplicationContextResource: {}, {}", name, properties);

		try {
			// Because it is a child context, by-name lookups the post-processor makes, such as the
			// method invoker factory, module info and aspect, fall back to the parent when they
			// are not defined here.
			GenericApplicationContext applicationContext = new GenericApplicationContext(parentApplicationContext);

			applicationContext.setClassLoader(classLoader);
			applicationContext.setDisplayName(name);

			applicationContext.getBeanFactory().registerSingleton("Resource.ID", name);
			applicationContext.getBeanFactory().registerSingleton("Resource.Properties", properties);

			// Define the single bean for this application context.
			BeanDefinition beanDefinition = createBeanDefinition(remoteBeanMetadata.getBeanClass());

			// The post-processor receives "default" as the beanName of the component bean.
			applicationContext.registerBeanDefinition("default", beanDefinition);
			applicationContext.getBeanFactory().registerSingleton("Remote.Component.Metadata", remoteBeanMetadata);

			// Both processors are added before refresh so that they act when "default" is
			// instantiated. They run in the order added, so the method invoker is attached before
			// the cache processor sees the bean.
			applicationContext.getBeanFactory().addBeanPostProcessor(new RemoteComponentPostProcessor(product, applicationContext, maxActive, vmInfo));
			applicationContext.getBeanFactory().addBeanPostProcessor(new ResourceCachePostProcessor(applicationContext));

			PropertyPlaceholderConfigurer propertyPlaceholderConfigurer = new PropertyPlaceholderConfigurer();
			// This writes into the caller's Properties object, which is the same object registered
			// as "Resource.Properties" and handed to the resource. Placeholders such as
			// ${resource.name} therefore resolve to the resource name.
			properties.setProperty(RESOURCE_NAME, name);
			propertyPlaceholderConfigurer.setProperties(properties);

			applicationContext.addBeanFactoryPostProcessor(propertyPlaceholderConfigurer);

			// Refresh applies placeholder substitution, creates "default" and runs the
			// post-processors, so any failure in these steps reaches the catch below.
			applicationContext.refresh();

			Resource resource = new ApplicationContextResource(properties, applicationContext);
			resource.getVersionInfo();

			return resource;
		} catch (Exception e) {
			// Every failure, including a missing usable constructor from createBeanDefinition, is
			// reported to callers as a ResourceException.
			throw new ResourceException(e);
		}
	}

	@Override
	public void remove(Resource resource) {
		// The cast assumes the resource was built by this controller's create.
		if (resource != null) {
			((ApplicationContextResource) resource).remove();
		}
	}

	@Override
	public void close(Resource resource) {
		// Null is ignored here just as it is in remove.
		if (resource != null) {
			((ApplicationContextResource) resource).close();
		}
	}

	// Picks the first public constructor found: (ActivationID, MarshalledObject), then (Properties), then no-arg.
	private BeanDefinition createBeanDefinition(Class<?> beanClass) throws NoSuchMethodException {
		RootBeanDefinition beanDefinition = new RootBeanDefinition(beanClass);

		try {
			// The returned constructor is unused; the call only serves as an existence check,
			// throwing NoSuchMethodException when there is no such public constructor.
			beanClass.getConstructor(ActivationID.class, MarshalledObject.class);

			// ConstructorArgumentValues allows for indexed or named arguments, both
			// optional.
			ConstructorArgumentValues constructorArgumentValues = new ConstructorArgumentValues();

			// The casts only return null, so the bean receives null for both the ActivationID and
			// the MarshalledObject, supplied by index.
			constructorArgumentValues.addIndexedArgumentValue(0, ActivationID.class.cast(null));
			constructorArgumentValues.addIndexedArgumentValue(1, MarshalledObject.class.cast(null));

			beanDefinition.setConstructorArgumentValues(constructorArgumentValues);
		} catch (NoSuchMethodException e) {
			try {
				beanClass.getConstructor(Properties.class);

				// ConstructorArgumentValues allows for indexed or named arguments, both
				// optional.
				ConstructorArgumentValues constructorArgumentValues = new ConstructorArgumentValues();

				// The (Properties) constructor receives null here, not the resource properties.
				constructorArgumentValues.addIndexedArgumentValue(0, Properties.class.cast(null));

				// Tell the bean definition to take the constructor args for its initialization
				// and pass them to a newly instantiated bean.
				beanDefinition.setConstructorArgumentValues(constructorArgumentValues);
			} catch (NoSuchMethodException e2) {
				// When no public no-arg constructor exists either, the NoSuchMethodException
				// escapes and create turns it into a ResourceException.
				beanClass.getConstructor();
			}
		}

		return beanDefinition;
	}
}
