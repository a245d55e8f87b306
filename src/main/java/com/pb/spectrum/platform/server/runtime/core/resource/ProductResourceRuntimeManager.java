/*
 * Declares the runtime contract for attaching resource managers to a product and module, and for
 * registering single resources and their ACL types. It also lists a module's resource
 * configurations and inherits the publishing operations from ProductResourceRuntimePublisher.
 */
package com.pb.spectrum.platform.server.runtime.core.resource;

import com.g1.dcg.component.resource.Resource;
import com.pb.spectrum.platform.server.config.api.resource.ProductResourceConfiguration;
import com.pb.spectrum.platform.server.config.api.resource.ProductResourceIdentifier;
import com.pb.spectrum.platform.server.runtime.api.resource.ProductResourceRuntimeException;
import com.pb.spectrum.platform.server.runtime.api.resource.ProductResourceRuntimePublisher;
import com.pb.spectrum.platform.server.runtime.core.component.resource.SpectrumResourceManager;
import com.pb.spectrum.platform.server.runtime.core.resource.impl.ResourceManagerIdentifier;

import java.util.Collection;

public interface ProductResourceRuntimeManager extends ProductResourceRuntimePublisher {
	
	void register(ResourceManagerIdentifier id, SpectrumResourceManager resourceManager) throws ProductResourceRuntimeException;
	void unregister(ResourceManagerIdentifier id);
	Collection<ProductResourceConfiguration> getProductResourceConfigurations(String product, String module) throws ProductResourceRuntimeException;
	
	/**
	 * Returns true when the resource joined an existing manager. Returns false when it was instead
	 * wrapped in a manager of its own.
	 */
	boolean register(ProductResourceIdentifier id, Resource resource) throws ProductResourceRuntimeException;

	void registerAcls(String displayName);
}
