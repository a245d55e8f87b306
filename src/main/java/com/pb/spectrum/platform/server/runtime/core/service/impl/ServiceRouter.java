/*
 * Routes each service request to a gateway. By default this is the gateway for the server the
 * service is configured on, and otherwise it is the local processor that wraps the service runtime
 * manager. Service registered and unregistered events keep a map from service name to server id
 * for non-local services, while register and unregister keep a map from server id to remote
 * gateway. A request can override the target through its routing server name context, which is
 * looked up by name in the remote server configuration. The setters must run before start, and
 * start must run before events can fill the name map.
 */
package com.pb.spectrum.platform.server.runtime.core.service.impl;

import com.g1.dcg.server.perfmon.Monitor;
import com.g1.dcg.server.perfmon.MonitorFactory;
import com.pb.spectrum.platform.server.common.eventing.EventListener;
import com.pb.spectrum.platform.server.common.eventing.ProductEventRuntimePublisher;
import com.pb.spectrum.platform.server.common.remote.RemoteServer;
import com.pb.spectrum.platform.server.common.remote.ServerDefinition;
import com.pb.spectrum.platform.server.config.api.remote.RemoteServerConfigurationProvider;
import com.pb.spectrum.platform.server.config.api.service.ServiceConfiguration;
import com.pb.spectrum.platform.server.runtime.api.service.ServiceGateway;
import com.pb.spectrum.platform.server.runtime.api.service.ServiceGatewayException;
import com.pb.spectrum.platform.server.runtime.api.service.ServiceRequest;
import com.pb.spectrum.platform.server.runtime.api.service.ServiceResponse;
import com.pb.spectrum.platform.server.runtime.core.service.ServiceEvent;
import com.pb.spectrum.platform.server.runtime.core.service.ServiceRegisteredEvent;
import com.pb.spectrum.platform.server.runtime.core.service.ServiceRuntimeManager;
import com.pb.spectrum.platform.server.runtime.core.service.ServiceUnregisteredEvent;
import com.pb.spectrum.platform.server.runtime.core.stage.StageRuntimeManager;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServiceRouter implements EventListener<ServiceEvent>, ServiceGateway {
	
	private static final Logger logger = LoggerFactory.getLogger(ServiceRouter.class);
	
	private ProductEventRuntimePublisher eventDispatcher;
	private RemoteServerConfigurationProvider remoteServerConfigProvider;
	private LocalMessageProcessor localMessageProcessor;
	
	private ServerDefinition localServer;
	/**
	 * Remote gateways keyed by server id; a server id with no entry here makes routing fall back
	 * to the local processor.
	 */
	private Map<String, ServiceGateway> remoteGateways = Collections.synchronizedMap(new HashMap<>());
	/**
	 * Maps service name to server id, and holds only services whose server id differs from the
	 * local server's id.
	 */
	private Map<String, String> messageProcessors = Collections.synchronizedMap(new HashMap<>());
	
	/**
	 * Must be called before any request is routed, because every fallback route returns the local
	 * processor created here.
	 */
	public void setServiceRuntimeManager(ServiceRuntimeManager runtimeManager) {
		this.localMessageProcessor = new LocalMessageProcessor(runtimeManager);
	}
	
	public void setRemoteServerConfigurationProvider(RemoteServerConfigurationProvider configProvider) {
		this.remoteServerConfigProvider = configProvider;
	}
	
	public void setEventDispatcher(ProductEventRuntimePublisher dispatcher) {
		this.eventDispatcher = dispatcher;
	}
	
	public void start() {
		this.eventDispatcher.registerListener(this, ServiceRegisteredEvent.class);
		this.eventDispatcher.registerListener(this, ServiceUnregisteredEvent.class);
	}
	
	public void stop() {
		this.eventDispatcher.unregisterListener(this, ServiceRegisteredEvent.class);
		this.eventDispatcher.unregisterListener(this, ServiceUnregisteredEvent.class);
	}
	
	/**
	 * A later call for the same server id replaces the earlier gateway.
	 */
	public void register(ServiceGateway gateway, ServerDefinition server) {
		assert gateway != null;
		assert server != null;
		remoteGateways.put(server.getId(), gateway);
	}
	
	public void unregister(ServerDefinition server) {
		assert server != null;
		remoteGateways.remove(server.getId());
	}
	
	public ServiceResponse process(ServiceRequest request)
			throws ServiceGatewayException {
		Monitor monitor = MonitorFactory.start("ServiceRouter");
		try {
			String serviceName = request.getServiceName();
			ServiceGateway messageProcessor = getMessageProcessor(serviceName);
			String serviceRouting = request.getContext("routing.server.name");
			// A non-empty routing name overrides the service's configured server. An unknown name
			// only logs a warning and keeps that default.
			if(serviceRouting != null && serviceRouting.length() > 0) {
				RemoteServer remoteServer = loadRemoteServer(serviceRouting);
				if(remoteServer == null) {
					logger.warn("Unable to find remote server " + serviceRouting + " specified in service.routing context.  Using server configured for service.");
				} else {
					// When the named server is this server, the request runs locally but carries
					// the server id as an option for the stage runtime manager. Otherwise it goes
					// to that server's gateway, or to the local processor if no gateway is
					// registered for it.
					if(Objects.equals(getLocalServer().getId(), remoteServer.getId())) {
						request.setOption(StageRuntimeManager.SERVER_ID_OVERRIDE_PROPERTY, String.valueOf(remoteServer.getId()));
						messageProcessor = localMessageProcessor;
					} else {
						messageProcessor = getMessageProcessorById(remoteServer.getId());
					}
				}
				// The routing key is cleared even when the named server was not found, so the
				// request passed on no longer carries it.
				request.setContext("routing.server.name", null);
			}
			
			return messageProcessor.process(request);
		} finally {
			monitor.stop();
		}
	}
	
	private RemoteServer loadRemoteServer(String serviceRouting) {
		return remoteServerConfigProvider.getRemoteServerByName(serviceRouting);
	}

	private ServiceGateway getMessageProcessor(String serviceName) {
		String serverId = messageProcessors.get(serviceName);
		return getMessageProcessorById(serverId);
	}
	
	/**
	 * A null id, as for a service not in the name map, and an id with no registered gateway both
	 * yield the local processor.
	 */
	private ServiceGateway getMessageProcessorById(String serverId) {
		ServiceGateway messageProcessor = serverId != null ? remoteGateways.get(serverId) : null;
		if(messageProcessor == null) {
			messageProcessor = localMessageProcessor;
		}
		return messageProcessor;
	}

	@Override
	public void handleEvent(ServiceEvent event) {
		ServiceConfiguration svc = event.getService();
		if(svc == null) {
			throw new IllegalArgumentException("Cannot have null service in service event");
		}
		
		logger.debug("Setting message processor for service: {}",svc);
		// The old entry is always dropped; it is re-added only for a registered event whose
		// service server id is not the local server's id, since local services need no entry.
		messageProcessors.remove(svc.getName());
		if(event instanceof ServiceRegisteredEvent) {
			if(!Objects.equals(svc.getServerId(), getLocalServer().getId())) {
				messageProcessors.put(svc.getName(), svc.getServerId());
			}
		}
	}
	
	/**
	 * Looked up once on first use and then cached, so later changes to the provider's local server
	 * are not seen here.
	 */
	private ServerDefinition getLocalServer() {
		if(localServer == null) {
			localServer = remoteServerConfigProvider.getLocalServer();
		}
		return localServer;
	}

}
