/*
 * Routes product resource lifecycle calls to resource managers kept in a map keyed by product and
 * module. Managers enter the map through either register overload: one takes a ready manager, the
 * other wraps a lone resource in a singleton manager. Each registration is also reported to the
 * configuration provider, and unregister reverses both. Create, update and delete look up the
 * manager from the identifier's product and module and wrap a ResourceException in
 * ProductResourceRuntimeException. The register, unregister and lookup methods are synchronized on
 * this instance to guard the shared map.
 */
package com.pb.spectrum.platform.server.runtime.core.resource.impl;

import com.g1.dcg.component.resource.Resource;
import com.g1.dcg.component.resource.ResourceException;
import com.pb.spectrum.api.security.ProductSecurityManager;
import com.pb.spectrum.platform.server.config.api.acl.AclConfigurationProvider;
import com.pb.spectrum.platform.server.config.api.resource.ModuleRegistration;
import com.pb.spectrum.platform.server.config.api.resource.ProductRegistration;
import com.pb.spectrum.platform.server.config.api.resource.ProductResourceConfiguration;
import com.pb.spectrum.platform.server.config.api.resource.ProductResourceConfigurationException;
import com.pb.spectrum.platform.server.config.api.resource.ProductResourceConfigurationProvider;
import com.pb.spectrum.platform.server.config.api.resource.ProductResourceIdentifier;
import com.pb.spectrum.platform.server.runtime.api.resource.ProductResourceRuntimeException;
import com.pb.spectrum.platform.server.runtime.core.component.invoker.stream.VMInfo;
import com.pb.spectrum.platform.server.runtime.core.component.resource.RemoteBeanResource;
import com.pb.spectrum.platform.server.runtime.core.component.resource.SpectrumResourceManager;
import com.pb.spectrum.platform.server.runtime.core.resource.ProductResourceRuntimeManager;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProductResourceRuntimeManagerImpl implements ProductResourceRuntimeManager {

	private final static Logger logger = LoggerFactory.getLogger(ProductResourceRuntimeManager.class);

	private ProductResourceConfigurationProvider productResourceConfigurationProvider;
	private ProductSecurityManager productSecurityManager;
	private AclConfigurationProvider aclConfigurationProvider;
	/**
	 * Keyed by product and module pair; put replaces any earlier manager for the same pair.
	 */
	private Map<ResourceManagerIdentifier, SpectrumResourceManager> resourceManagers = new HashMap<ResourceManagerIdentifier, SpectrumResourceManager>();
	
	public void setProductResourceConfigurationProvider(ProductResourceConfigurationProvider configProvider) {
		this.productResourceConfigurationProvider = configProvider;
	}
	
	public void setProductSecurityManager(ProductSecurityManager mgr) {
		this.productSecurityManager = mgr;
	}
	
	public void setAclConfigurationProvider(AclConfigurationProvider aclConfigurationProvider) {
		this.aclConfigurationProvider = aclConfigurationProvider;
	}
	
	/**
	 * Builds the JVM settings from the configuration's override flag, memory bounds, VM arguments,
	 * environment and Java properties. It then asks the pair's manager to create the named
	 * resource with the properties and maxActive.
	 */
	public void createProductResource(ProductResourceConfiguration resourceConfiguration) throws ProductResourceRuntimeException {
		ProductResourceIdentifier configId = resourceConfiguration.getId();
		ResourceManagerIdentifier id = new ResourceManagerIdentifier(configId.getProduct(), configId.getModule());
		try {
			VMInfo vmInfo = new VMInfo(resourceConfiguration.isOverride(),
					resourceConfiguration.getMinimumMemory(),
					resourceConfiguration.getMaximumMemory(),
					resourceConfiguration.getVmargs(),
					resourceConfiguration.getEnvironmentVariables(),
					resourceConfiguration.getJavaProperties());
			getResourceManager(id).createResource(configId.getName(),
					resourceConfiguration.getProperties(),
					resourceConfiguration.getMaxActive(),
					vmInfo);
		} catch (ResourceException e) {
			throw new ProductResourceRuntimeException(e);
		}
		// Reached only when the manager call returns normally, so failures are not logged here.
		logger.debug("Created {}", resourceConfiguration);
	}

	/**
	 * Same steps as create, handed to updateResource; a singleton manager applies only maxActive
	 * from them.
	 */
	public void updateProductResource(ProductResourceConfiguration resourceConfiguration) throws ProductResourceRuntimeException {
		ProductResourceIdentifier configId = resourceConfiguration.getId();
		ResourceManagerIdentifier id = new ResourceManagerIdentifier(configId.getProduct(), configId.getModule());
		try {
			VMInfo vmInfo = new VMInfo(resourceConfiguration.isOverride(),
					resourceConfiguration.getMinimumMemory(),
					resourceConfiguration.getMaximumMemory(),
					resourceConfiguration.getVmargs(),
					resourceConfiguration.getEnvironmentVariables(),
					resourceConfiguration.getJavaProperties());
			getResourceManager(id).updateResource(configId.getName(),
					resourceConfiguration.getProperties(),
					resourceConfiguration.getMaxActive(),
					vmInfo);
		} catch (ResourceException e) {
			throw new ProductResourceRuntimeException(e);
		}
		logger.debug("Updated {}", resourceConfiguration);
	}

	/**
	 * Only product, module and name are used; the resource's configuration is not needed for
	 * removal.
	 */
	public void deleteProductResource(ProductResourceIdentifier configId) throws ProductResourceRuntimeException {
		ResourceManagerIdentifier id = new ResourceManagerIdentifier(configId.getProduct(), configId.getModule());
		try {
			getResourceManager(id).removeResource(configId.getName());
		} catch (ResourceException e) {
			throw new ProductResourceRuntimeException(e);
		}
		logger.debug("{} was deleted", configId);
	}
	
	/**
	 * Reads from the configuration provider, not from the registered managers.
	 */
	@Override
	public Collection<ProductResourceConfiguration> getProductResourceConfigurations(String product, String module) throws ProductResourceRuntimeException {
		try {
			return productResourceConfigurationProvider.listProductResourceConfigurations(product, module);
		} catch (ProductResourceConfigurationException e) {
			throw new ProductResourceRuntimeException(e);
		}
	}
	
	/**
	 * Adds the resource to the pair's existing manager and returns true. With no manager, or for a
	 * RemoteBeanResource, it wraps the resource in a new singleton manager instead. That manager
	 * gets its ACL type, is stored under the pair and is reported to the configuration provider,
	 * and the method returns false.
	 */
	public synchronized boolean register(ProductResourceIdentifier id, Resource resource) throws ProductResourceRuntimeException {
		boolean registered = false;
		ResourceManagerIdentifier resourceManagerId = new ResourceManagerIdentifier(id.getProduct(), id.getModule());
		SpectrumResourceManager resourceManager = this.resourceManagers.get(resourceManagerId);
		// A RemoteBeanResource always takes the singleton path, even when a manager already exists
		// for the pair.
		if ((resourceManager != null) && !(resource instanceof RemoteBeanResource)) {
			try {
				resourceManager.register(id.getName(), resource);
				registered = true;
			} catch (ResourceException e) {
				throw new ProductResourceRuntimeException(e);
			}
		} else {
			SingletonResourceManagerImpl singletonResourceManager = new SingletonResourceManagerImpl(id, resource);
			// The singleton uses the security manager to filter listNames, and this manager for
			// the registerAcls callback in its initialize.
			singletonResourceManager.setProductSecurityManager(this.productSecurityManager);
			singletonResourceManager.setProductResourceRuntimeManager(this);
			registerAcls(singletonResourceManager.getDisplayName());

			// Overwrites any manager stored for the pair. Unlike the manager-based register, the
			// replaced manager's resources are not copied over.
			this.resourceManagers.put(resourceManagerId, singletonResourceManager);
			ProductRegistration productRegistration = new ProductRegistration(id.getProduct(), id.getProduct());
			productRegistration.addModule(new ModuleRegistration(id.getModule(), singletonResourceManager.getDisplayName(), singletonResourceManager.isSingleton()));
			this.productResourceConfigurationProvider.registerResourceManager(productRegistration);
		}
		return registered;
	}

	/**
	 * The type name built here must match the one SingletonResourceManagerImpl filters its names
	 * against; the numeric arguments go to the ACL provider unchanged.
	 */
	public void registerAcls(String displayName) {
		// Register resource specific types with ACL Library
		aclConfigurationProvider.registerType("DB Resource." + displayName, 47, true);

		// Give integrator permissions on resources
		aclConfigurationProvider.setSidDefaults("integrator" , false, "DB Resource." + displayName, 32);
	}

	/**
	 * Stores the manager and reports it to the configuration provider. Then it registers every
	 * resource of a replaced manager into the new one under the same name. Because the map and
	 * provider are updated before copying, a ResourceException midway leaves the new manager in
	 * place holding only part of the old resources.
	 */
	public synchronized void register(ResourceManagerIdentifier id, SpectrumResourceManager resourceManager) throws ProductResourceRuntimeException {
		SpectrumResourceManager existingManager = resourceManagers.put(id, resourceManager);
		ProductRegistration productRegistration = new ProductRegistration(id.getProduct(), id.getProduct());
		productRegistration.addModule(new ModuleRegistration(id.getModule(), resourceManager.getDisplayName(), resourceManager.isSingleton()));
		productResourceConfigurationProvider.registerResourceManager(productRegistration);
		if (existingManager != null) {
			try {
				// A singleton old manager may return a security-filtered name list, and a
				// singleton new manager ignores these registrations.
				for (String existingResourceName : existingManager.listNames()) {
					Resource existingResource = existingManager.get(existingResourceName);
					resourceManager.register(existingResourceName, existingResource);
				}
			} catch (ResourceException e) {
				throw new ProductResourceRuntimeException(e);
			}
		}
	}

	/**
	 * The removed manager is not closed here; an unknown id still reaches the provider's
	 * unregister call.
	 */
	public synchronized void unregister(ResourceManagerIdentifier id) {
		resourceManagers.remove(id);
		productResourceConfigurationProvider.unregisterResourceManager(id.getProduct(), id.getModule());
	}
	
	/**
	 * Create, update and delete depend on this lookup. When nothing is registered for the pair, it
	 * fails with the noManagerFound message key, passing product and module as parameters.
	 */
	private synchronized SpectrumResourceManager getResourceManager(ResourceManagerIdentifier id) throws ProductResourceRuntimeException {
		SpectrumResourceManager rm = resourceManagers.get(id);
		if (rm == null) {
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("product", id.getProduct());
			params.put("module", id.getModule());
			throw new ProductResourceRuntimeException("pb.database.resources.managers.error.noManagerFound", params);
		}
		return rm;
	}
}
