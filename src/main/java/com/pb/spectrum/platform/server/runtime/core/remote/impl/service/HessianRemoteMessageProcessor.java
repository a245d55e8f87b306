/*
 * Forwards a service request to a remote server through a gateway proxy created from the remote
 * server entry. Before forwarding, it checks for a routing loop and swaps in the remote server's
 * stored credentials. The routing path in the request context gathers each hop's host:port, with
 * two spaces after each one. The caller's original credentials are written back onto the response
 * context only when a response comes back.
 */
package com.pb.spectrum.platform.server.runtime.core.remote.impl.service;

import com.pb.spectrum.platform.server.common.remote.RemoteServerEntry;
import com.pb.spectrum.platform.server.runtime.api.service.ServiceGateway;
import com.pb.spectrum.platform.server.runtime.api.service.ServiceGatewayException;
import com.pb.spectrum.platform.server.runtime.api.service.ServiceRequest;
import com.pb.spectrum.platform.server.runtime.api.service.ServiceResponse;

/**
 * Remote message processor for the hessian protocol
 *
 */
public class HessianRemoteMessageProcessor implements ServiceGateway {

    private static final String ROUTING_PATH_PROPERTY   = "routing.path";
    private RemoteServerEntry remoteServerCacheEntry;
    private String localId;

    /**
     * Create the processor
     * @param entry the remote server entry
     */
    public HessianRemoteMessageProcessor(RemoteServerEntry entry) {
        remoteServerCacheEntry = entry;
        // The routing path identifies hops by the target remote server's host and port; for
        // example, host node1 with port 8080 gives "node1:8080".
        localId = entry.getRemoteServer().getHost() + ":" + entry.getRemoteServer().getPort();    
    }

    /*
     * (non-Javadoc)
     * @see com.pb.spectrum.platform.server.runtime.api.service.ServiceGateway#process(com.pb.spectrum.platform.server.runtime.api.service.ServiceRequest)
     */
    @Override
    public ServiceResponse process(ServiceRequest request) throws ServiceGatewayException {
        if(remoteServerCacheEntry==null) {
            throw new ServiceGatewayException("remoteServer cannot be null");
        }

        String routingPath = request.getContext(ROUTING_PATH_PROPERTY, "");
        // The path and the id are both padded with two spaces so that only whole entries match.
        // With path "node1:8080  ", the search text "    node1:8080    " contains "  node1:8080  "
        // and the call is rejected, while an id such as "node1:80" does not match.
        if (("  " + routingPath + "  ").contains("  " + localId + "  ")){
            throw new ServiceGatewayException("Circular service routing detected.  Server [" + localId + "] has already been in " +
                    "the routing path [" + routingPath + "]");
        }

        // The two trailing spaces act as the separator that the padded search above relies on.
        routingPath += localId + "  ";
        request.setContext(ROUTING_PATH_PROPERTY, routingPath);

        
        // Override any user requested passwords
        String providedUsername = request.getContext("account.id",null);
        String providedPassword = request.getContext("account.password",null);
        // After the call, the request keeps the remote server's credentials; only the response
        // gets the originals restored.
        request.setContext("account.id", remoteServerCacheEntry.getRemoteServer().getUsername());
        request.setContext("account.password", remoteServerCacheEntry.getRemoteServer().getPassword());
        
        // If creating the gateway or the remote call throws, response stays null, nothing is
        // restored, and the exception propagates to the caller.
        ServiceResponse response = null;
        try {
            ServiceGateway serviceGateway = remoteServerCacheEntry.createService(ServiceGateway.class);
            response = serviceGateway.process(request);
        } finally {

            // Restore the user provided credentials in the response context
            // before it is returned to the client
            if(response!=null) {
                if(providedUsername != null) {
                    response.setContext("account.id", providedUsername);
                }
                if(providedPassword!=null) {
                    response.setContext("account.password",providedPassword);
                }
            }
        }
        
        return response;
    }
}
