/*
 * Turns a service request into its response, or fails with ServiceGatewayException.
 */
package com.pb.spectrum.platform.server.runtime.api.service;

public interface ServiceGateway {
    ServiceResponse process(ServiceRequest request) throws ServiceGatewayException;
}
