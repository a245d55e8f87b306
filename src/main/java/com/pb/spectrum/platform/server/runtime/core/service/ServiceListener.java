/*
 * Defines a pluggable way to expose services. The runtime manager here calls validate and
 * isEnabled when validating a dataflow, and calls register or unregister, keyed by service name,
 * as service stages come and go.
 */
package com.pb.spectrum.platform.server.runtime.core.service;

import com.pb.spectrum.platform.server.common.deploy.car.stage.StageMetadata;
import com.pb.spectrum.platform.server.config.api.stage.StageRegistration;
import com.pb.spectrum.platform.server.runtime.api.service.ServiceValidationResults;

import java.util.List;

public interface ServiceListener {

	String getName();
	
	List<ServiceValidationResults> validate(StageRegistration registration) throws ServiceExposureException;

	boolean isEnabled(StageMetadata stageMetadata) throws ServiceExposureException;

	void register(StageRegistration registration) throws ServiceExposureException;
	
	void unregister(String name) throws ServiceExposureException;
	
}
