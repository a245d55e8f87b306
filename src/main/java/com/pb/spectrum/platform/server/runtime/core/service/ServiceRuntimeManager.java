/*
 * Combines the service runtime provider and publisher roles with a registry of service listeners
 * and dataflow validation. The implementation here keeps listeners in a set. When the flag is
 * true, it validates only against listeners whose isEnabled returns true for the stage metadata.
 */
package com.pb.spectrum.platform.server.runtime.core.service;

import com.pb.spectrum.platform.server.config.api.dataflow.DataflowVersionDefinition;
import com.pb.spectrum.platform.server.runtime.api.service.ServiceRuntimeProvider;
import com.pb.spectrum.platform.server.runtime.api.service.ServiceRuntimePublisher;
import com.pb.spectrum.platform.server.runtime.api.service.ServiceValidationResults;

import java.util.List;

public interface ServiceRuntimeManager extends ServiceRuntimeProvider, ServiceRuntimePublisher {

	void registerServiceListener(ServiceListener serviceListener);
	
	void unregisterServiceListener(ServiceListener serviceListener);

	List<ServiceValidationResults> validate(DataflowVersionDefinition dataflowVersionDefinition, boolean skipValidationIfNotEnabled);

}
