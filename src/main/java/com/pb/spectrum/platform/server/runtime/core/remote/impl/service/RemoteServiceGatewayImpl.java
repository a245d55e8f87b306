package com.pb.spectrum.platform.server.runtime.core.remote.impl.service;

import com.pb.spectrum.platform.server.runtime.api.service.ServiceGateway;
import com.pb.spectrum.platform.server.runtime.api.service.ServiceGatewayException;
import com.pb.spectrum.platform.server.runtime.api.service.ServiceRequest;
import com.pb.spectrum.platform.server.runtime.api.service.ServiceResponse;

/**
 * Protocol independent remote service gateway
 *
 */
public class RemoteServiceGatewayImpl implements ServiceGateway {

    /**
     * This delegate must be set before process is called, since process uses it with no null
     * check.
     */
    private ServiceGateway serviceGateway;

    /**
     * Create an instance of remote service gateway impl
     */
    public RemoteServiceGatewayImpl() {
    }
    
    /**
     * Set the service gateway
     * @param gateway the service gateway
     */
    public void setServiceGateway(ServiceGateway gateway) {
        this.serviceGateway = gateway;
    }

    /* (non-Javadoc)
     * @see com.pb.spectrum.platform.server.runtime.api.service.ServiceGateway#process(com.pb.spectrum.platform.server.runtime.api.service.ServiceRequest)
     */
    @Override
    public ServiceResponse process(ServiceRequest request) throws ServiceGatewayException {
        // A pure pass-through: the delegate's response and exceptions reach the caller unchanged.
        return serviceGateway.process(request);
    }
}
