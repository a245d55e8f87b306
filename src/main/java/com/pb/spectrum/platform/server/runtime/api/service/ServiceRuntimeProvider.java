/*
 * Processes a service request into its response, failing with the unchecked
 * ServiceRuntimeException.
 */
package com.pb.spectrum.platform.server.runtime.api.service;

public interface ServiceRuntimeProvider {
    ServiceResponse process(ServiceRequest request) throws ServiceRuntimeException;
}
