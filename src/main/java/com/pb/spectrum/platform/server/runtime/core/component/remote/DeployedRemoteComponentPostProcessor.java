/*
 * Registers each annotated remote component as a product resource, makes sure a stored
 * configuration exists for it, and then hands the bean to the base post-processor. The maxActive
 * passed on comes from that stored configuration. When none is stored, one is seeded from the
 * constructor's maxActive and the VM settings and then persisted, so later startups read the
 * stored value instead. Configuration and runtime errors surface as bean initialization failures
 * that name the bean.
 */
package com.pb.spectrum.platform.server.runtime.core.component.remote;

import com.g1.dcg.component.remote.RemoteComponent;
import com.pb.spectrum.platform.server.config.api.resource.ProductResourceConfiguration;
import com.pb.spectrum.platform.server.config.api.resource.ProductResourceConfigurationException;
import com.pb.spectrum.platform.server.config.api.resource.ProductResourceConfigurationProvider;
import com.pb.spectrum.platform.server.config.api.resource.ProductResourceIdentifier;
import com.pb.spectrum.platform.server.runtime.api.resource.ProductResourceRuntimeException;
import com.pb.spectrum.platform.server.runtime.core.component.RemoteBeanMetadata;
import com.pb.spectrum.platform.server.runtime.core.component.invoker.stream.VMInfo;
import com.pb.spectrum.platform.server.runtime.core.component.resource.RemoteBeanResource;
import com.pb.spectrum.platform.server.runtime.core.resource.ProductResourceRuntimeManager;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.BeanInitializationException;
import org.springframework.context.ApplicationContext;

public class DeployedRemoteComponentPostProcessor extends RemoteComponentPostProcessor {

	private ProductResourceRuntimeManager productResourceRuntimeManager;
	private ProductResourceConfigurationProvider productResourceConfigurationProvider;
	
	public DeployedRemoteComponentPostProcessor(String product, ApplicationContext ctx, 
			ProductResourceRuntimeManager runtimeMgr,
			ProductResourceConfigurationProvider configProvider, int maxActive, VMInfo vminfo) {
		super(product, ctx, maxActive, vminfo);
		productResourceRuntimeManager = runtimeMgr;
		productResourceConfigurationProvider = configProvider;
	}

	@Override
	protected Object initializeRemoteComponent(
			RemoteComponent rc, String instanceId, String beanName,
			Object bean, RemoteBeanMetadata metadata, int maxActive, VMInfo vmInfo) throws BeansException {
		
		try {
			// The product name, annotation module and instance id form one key, and that key is
			// used for both the runtime registration and the configuration lookup.
			ProductResourceIdentifier resourceId = new ProductResourceIdentifier(getProductName(), rc.module(), instanceId);
			
			RemoteBeanResource resource = new RemoteBeanResource(bean, metadata);
			// Registration comes before the configuration lookup, so the resource stays registered
			// even if reading or creating its configuration then throws.
			productResourceRuntimeManager.register(resourceId, resource);
			
			ProductResourceConfiguration config = productResourceConfigurationProvider.get(resourceId);
			if (config == null) {
				config = new ProductResourceConfiguration();
				config.setId(resourceId);
				config.setProperties(config.getProperties());
				config.setMaxActive(maxActive);
				config.setMinimumMemory(vmInfo.getMinimumMemory());
				config.setMaximumMemory(vmInfo.getMaximumMemory());
				config.setVmargs(vmInfo.getVmargs());
				config.setJavaProperties(vmInfo.getJavaProperties());
				config.setEnvironmentVariables(vmInfo.getEnvironmentVariables());
				productResourceConfigurationProvider.create(config);
			}
			
			// The stored maxActive wins over the maxActive argument, while vmInfo is passed on
			// unchanged; for example, a stored 4 with an argument of 10 builds an invoker with 4.
			return super.initializeRemoteComponent(rc, instanceId, beanName, bean, metadata, config.getMaxActive(), vmInfo);
		} catch (ProductResourceConfigurationException | ProductResourceRuntimeException e) {
			// Wrapping in a Spring BeansException lets the failure abort the context refresh with
			// the bean name attached.
			throw new BeanInitializationException("Error initializing deployed remote component " + beanName, e);
		}
	}
}
