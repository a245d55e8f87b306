/*
 * Keeps the service router in step with remote server configuration. When an entry is added, a
 * gateway for it is registered under its remote server. When an entry is removed, it is
 * unregistered by server. An update is a removal followed by an add. The version string of the
 * remote server decides whether the gateway is the message-based RemoteMessageProcessor or the
 * Hessian one.
 */
package com.pb.spectrum.platform.server.runtime.core.remote.impl.service;

import com.pb.spectrum.platform.server.common.api.SpectrumException;
import com.pb.spectrum.platform.server.common.remote.RemoteServerEntry;
import com.pb.spectrum.platform.server.common.remote.RemoteServerProcessor;
import com.pb.spectrum.platform.server.runtime.api.service.ServiceGateway;
import com.pb.spectrum.platform.server.runtime.core.service.impl.ServiceRouter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * DESCRIPTION:
 * <p/>
 * Processes configuration changes to information about remote Frameworks
 *
 */
public class RemoteServerServiceProcessor implements RemoteServerProcessor {
	
	private static final Logger	logger	= LoggerFactory.getLogger(RemoteServerServiceProcessor.class);

	private static final String [] LEGACY_SERVER_VERSIONS = {"5.6","5.7"};
    
    /**
     * Must be injected before any entry is processed, because every add and remove call uses it.
     */
    private ServiceRouter serviceRouter;

    /**
     * Set the service router
     */
    public void setServiceRouter(ServiceRouter serviceRouter) {
        this.serviceRouter = serviceRouter;
    }

	@Override
	public synchronized void processAddEntry(RemoteServerEntry entry) throws SpectrumException {
		logger.debug("Adding {}", entry.getRemoteServer().getName());
        serviceRouter.register(createGateway(entry),entry.getRemoteServer());
	}

	@Override
	public synchronized void processUpdateEntry(RemoteServerEntry currentEntry, RemoteServerEntry newEntry) throws SpectrumException {
		// All three entry methods lock this instance, so no other entry change on this processor
		// runs between an update's remove and its add.
		processRemoveEntry(currentEntry);
        processAddEntry(newEntry);
	}

	@Override
	public synchronized void processRemoveEntry(RemoteServerEntry entry) throws SpectrumException {
		logger.debug("Removing {}", entry.getRemoteServer().getName());
		serviceRouter.unregister(entry.getRemoteServer());
	}

	/**
     * Create the appropriate service gateway
     * @param entry the remote server entry
     * @return a service gateway for the entry
     */
    private ServiceGateway createGateway(RemoteServerEntry entry) {
        ServiceGateway messageProcessor = null;
        String version = entry.getRemoteServer().getVersion();
        
        for(String legacyVersion : LEGACY_SERVER_VERSIONS) {
            // This is a prefix match, so version "5.7.2" starts with "5.7" and gets the legacy
            // processor. The two prefixes cannot both match, so at most one processor is created
            // here.
            if(version.startsWith(legacyVersion)) {
                messageProcessor = new RemoteMessageProcessor(entry.getRemoteServer());
            }
        }
        
        if(messageProcessor==null) {
            // Any version that matches no legacy prefix, for example "6.0", falls through to the
            // Hessian processor.
            messageProcessor = new HessianRemoteMessageProcessor(entry);
        }

        return messageProcessor;
    }
}
