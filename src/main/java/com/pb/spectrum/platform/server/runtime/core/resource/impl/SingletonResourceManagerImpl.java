/*
 * Adapts one Resource to the SpectrumResourceManager contract so the runtime manager can store it
 * beside ordinary managers. Its display name, listed name and ACL type all derive from the
 * resource identifier's name. On initialize it calls back to the runtime manager to register that
 * ACL type.
 */
package com.pb.spectrum.platform.server.runtime.core.resource.impl;

import com.g1.dcg.component.resource.Resource;
import com.g1.dcg.component.resource.ResourceException;
import com.pb.spectrum.api.security.IdRetrievalStrategy;
import com.pb.spectrum.api.security.ProductSecurityManager;
import com.pb.spectrum.api.security.ProductSecurityPermission;
import com.pb.spectrum.platform.server.config.api.resource.ProductResourceIdentifier;
import com.pb.spectrum.platform.server.runtime.core.component.invoker.stream.VMInfo;
import com.pb.spectrum.platform.server.runtime.core.component.resource.RemoteBeanResource;
import com.pb.spectrum.platform.server.runtime.core.component.resource.SpectrumResourceManager;
import com.pb.spectrum.platform.server.runtime.core.resource.ProductResourceRuntimeManager;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Map;
import java.util.Properties;

/**
 * Manager around exactly one resource, usually a RemoteBeanResource. Every name resolves to that
 * resource; create returns it, register and remove do nothing, and update only changes a remote
 * bean pool's maximum active count.
 */
public class SingletonResourceManagerImpl  implements SpectrumResourceManager {

	private Resource resource;
	private ProductResourceIdentifier resourceId;
	private ProductSecurityManager productSecurityManager;
	private ProductResourceRuntimeManager productResourceRuntimeManager;

	/**
	 * Package-private; ProductResourceRuntimeManagerImpl builds it and then injects the security
	 * and runtime managers through the setters.
	 */
	SingletonResourceManagerImpl(ProductResourceIdentifier resourceId, Resource resource) {
		this.resourceId = resourceId;
		this.resource = resource;
	}

	public void setProductSecurityManager(ProductSecurityManager securityMgr) {
		this.productSecurityManager = securityMgr;
	}

	public void setProductResourceRuntimeManager(ProductResourceRuntimeManager productResourceRuntimeManager) {
		this.productResourceRuntimeManager = productResourceRuntimeManager;
	}

	public void setName(String name) {
	}

	/**
	 * Needs setProductResourceRuntimeManager to have been called first; otherwise the field is
	 * null.
	 */
	public void initialize() {
		productResourceRuntimeManager.registerAcls(resourceId.getName());
	}

	public void close() throws ResourceException {
	}

	@Override
	public Resource get(String name) throws ResourceException {
		return resource;
	}

	@Override
	public Collection<String> listNames() throws ResourceException {
		// A mutable list is needed because filterCollection may remove the single name, giving an
		// empty result when EXECUTE is denied.
		Collection<String> names = new ArrayList<>(Arrays.asList(resourceId.getName()));
		if (productSecurityManager != null) {
			// The identity lambda uses each name itself as the ACL object id, and the intersection
			// cast makes the lambda serializable. Without a security manager the name is returned
			// unfiltered.
			productSecurityManager.filterCollection(names, getAclTypename(), ProductSecurityPermission.EXECUTE, (IdRetrievalStrategy & Serializable) (obj) -> (Serializable)obj );
		}
		return names;
	}

	/**
	 * A fixed-size one-element list, not filtered by permissions as listNames is.
	 */
	public Collection<Resource> list() throws ResourceException {
		return Arrays.asList(resource);
	}

	/**
	 * Must match the type registered by registerAcls; for a name orders it yields DB
	 * Resource.orders.
	 */
	private String getAclTypename() {
		return "DB Resource." + resourceId.getName();
	}

	@Override
	public String getDisplayName() {
		return resourceId.getName();
	}

	@Override
	public boolean isSingleton() {
		return true;
	}

	@Override
	public void register(String name, Resource resource) throws ResourceException {
		// Register is not supported for singleton resources
	}

	@Override
	public Resource createResource(String name, Map<String, String> properties, int maxActive, VMInfo vmInfo)
			throws ResourceException {
		return resource;
	}

	@Override
	public void updateResource(String name, Map<String, String> properties, int maxActive, VMInfo vmInfo)
			throws ResourceException {
		// Only the pool size of a RemoteBeanResource changes; properties and vmInfo are ignored,
		// and other resource types are left untouched.
		if (resource instanceof RemoteBeanResource) {
			((RemoteBeanResource) resource).getMetadata().getPool().setMaxActive(maxActive);
		}
	}

	@Override
	public void removeResource(String name) throws ResourceException {
	}

	/**
	 * Properties-based variants mirror the map-based ones: create returns the held resource, while
	 * remove and update do nothing.
	 */
	public Resource create(String name, Properties properties) throws ResourceException {
		return resource;
	}

	public void remove(String name) throws ResourceException {
	}

	public void update(String name, Properties properties) throws ResourceException {
	}

}
