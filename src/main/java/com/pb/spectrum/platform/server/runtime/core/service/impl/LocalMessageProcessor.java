/*
 * Adapts the local service runtime to the ServiceGateway interface. Each request goes straight to
 * ServiceRuntimeManager.process, and that call's runtime failures are rewrapped as gateway
 * failures.
 */
package com.pb.spectrum.platform.server.runtime.core.service.impl;

import com.pb.spectrum.platform.server.runtime.api.service.ServiceGateway;
import com.pb.spectrum.platform.server.runtime.api.service.ServiceGatewayException;
import com.pb.spectrum.platform.server.runtime.api.service.ServiceRequest;
import com.pb.spectrum.platform.server.runtime.api.service.ServiceResponse;
import com.pb.spectrum.platform.server.runtime.api.service.ServiceRuntimeException;
import com.pb.spectrum.platform.server.runtime.core.service.ServiceRuntimeManager;

/**
 * The router's gateway to this server: requests run on the local service runtime.
 */
class LocalMessageProcessor implements ServiceGateway {

    private final ServiceRuntimeManager serviceRuntimeManager;

    LocalMessageProcessor(ServiceRuntimeManager serviceRuntimeManager) {
        this.serviceRuntimeManager = serviceRuntimeManager;
    }

    @Override
    public ServiceResponse process(ServiceRequest request) throws ServiceGatewayException {
        try {
            return serviceRuntimeManager.process(request);
        } catch (ServiceRuntimeException e) {
            // The runtime exception becomes the cause, so gateway callers only deal with
            // ServiceGatewayException while the underlying error stays reachable through getCause.
            throw new ServiceGatewayException(e);
        }
    }
}
