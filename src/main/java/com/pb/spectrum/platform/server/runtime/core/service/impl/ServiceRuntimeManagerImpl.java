/*
 * Executes service requests by borrowing a pooled dataflow process for the service and copying
 * selected fields of its result rows into a new response. Per-service counts are tracked in a
 * status object exposed over JMX. It listens for stage registered and unregistered events and
 * ignores stages that are not services. For the rest, it converts them into service
 * configurations, fires service events that the router consumes, and forwards register or
 * unregister to the listeners. Listener validation builds a stage registration from a dataflow
 * version and collects each listener's results. The pool manager is consulted on each request with
 * a short retry, and updateService clears an existing pool.
 */
package com.pb.spectrum.platform.server.runtime.core.service.impl;

import com.g1.dcg.server.perfmon.Monitor;
import com.g1.dcg.server.perfmon.MonitorFactory;
import com.g1.dcg.stage.DataMap;
import com.g1.dcg.stage.DataMapFactory;
import com.g1.dcg.stage.metadata.Port;
import com.pb.spectrum.platform.server.common.deploy.car.stage.StageMetadata;
import com.pb.spectrum.platform.server.common.eventing.EventListener;
import com.pb.spectrum.platform.server.common.eventing.ProductEventRuntimePublisher;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowVersionDefinition;
import com.pb.spectrum.platform.server.config.api.service.ServiceConfiguration;
import com.pb.spectrum.platform.server.config.api.service.ServiceConfigurationConverter;
import com.pb.spectrum.platform.server.config.api.service.ServiceConfigurationException;
import com.pb.spectrum.platform.server.config.api.stage.StageRegistration;
import com.pb.spectrum.platform.server.runtime.api.service.ServiceRequest;
import com.pb.spectrum.platform.server.runtime.api.service.ServiceResponse;
import com.pb.spectrum.platform.server.runtime.api.service.ServiceRuntimeException;
import com.pb.spectrum.platform.server.runtime.api.service.ServiceValidationResults;
import com.pb.spectrum.platform.server.runtime.core.dataflow.impl.stage.DataflowStageRegistrationFactory;
import com.pb.spectrum.platform.server.runtime.core.license.RunMode;
import com.pb.spectrum.platform.server.runtime.core.remote.impl.service.RemoteMessageProcessor;
import com.pb.spectrum.platform.server.runtime.core.service.ServiceExposureException;
import com.pb.spectrum.platform.server.runtime.core.service.ServiceListener;
import com.pb.spectrum.platform.server.runtime.core.service.ServiceNotFoundException;
import com.pb.spectrum.platform.server.runtime.core.service.ServiceRegisteredEvent;
import com.pb.spectrum.platform.server.runtime.core.service.ServiceRuntimeManager;
import com.pb.spectrum.platform.server.runtime.core.service.ServiceUnregisteredEvent;
import com.pb.spectrum.platform.server.runtime.core.service.impl.pool.PooledDataflowProcess;
import com.pb.spectrum.platform.server.runtime.core.service.impl.pool.ServiceDataflowPoolManager;
import com.pb.spectrum.platform.server.runtime.core.service.impl.pool.ServicePool;
import com.pb.spectrum.platform.server.runtime.core.stage.StageRuntimeManager;
import com.pb.spectrum.platform.server.runtime.core.stage.event.StageEvent;
import com.pb.spectrum.platform.server.runtime.core.stage.event.StageRegisteredEvent;
import com.pb.spectrum.platform.server.runtime.core.stage.event.StageUnregisteredEvent;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jmx.export.annotation.ManagedAttribute;
import org.springframework.jmx.export.annotation.ManagedOperation;
import org.springframework.jmx.export.annotation.ManagedOperationParameter;
import org.springframework.jmx.export.annotation.ManagedResource;
import org.springframework.security.access.prepost.PreAuthorize;

/**
 * Runs service requests on pooled dataflow processes and exposes
 * services registered as stages to the registered service listeners.
 */
@ManagedResource(objectName="com.pb.spectrum.platform.runtime:manager=ServiceRuntimeManager",
	description="Service Runtime Manager")
public class ServiceRuntimeManagerImpl implements EventListener<StageEvent>, ServiceRuntimeManager, com.pb.spectrum.api.product.service.ProductServiceManager {
	
	private static final Logger logger = LoggerFactory.getLogger(ServiceRuntimeManager.class);
	
    private DataMapFactory dataMapFactory;
    private StageRuntimeManager stageRuntimeManager;
    private DataflowStageRegistrationFactory dataflowStageRegistrationFactory;
    private ProductEventRuntimePublisher eventDispatcher;
    /**
     * A synchronized set. Loops over it are wrapped in synchronized blocks on the set itself, as
     * iterating a synchronized collection requires, so adding or removing a listener waits for a
     * running loop to finish.
     */
    private Collection<ServiceListener> serviceListeners = Collections.synchronizedSet(new HashSet<ServiceListener>());
    private ServiceDataflowPoolManager dataflowPoolManager;
    
    /**
     * Per-service request counters behind the JMX statistics. Register and unregister follow
     * service events, and process reports each request's phases.
     */
    private ServiceRuntimeStatus serviceStatus = new ServiceRuntimeStatus();

	public void setStageRuntimeManager(StageRuntimeManager stageRuntimeManager) {
		this.stageRuntimeManager = stageRuntimeManager;
	}
	
	public void setDataflowStageRegistrationFactory(DataflowStageRegistrationFactory dataflowStageRegistrationFactory) {
		this.dataflowStageRegistrationFactory = dataflowStageRegistrationFactory;
	}

	public void setEventDispatcher(ProductEventRuntimePublisher dispatcher) {
		this.eventDispatcher = dispatcher;
	}
	
	public void setDataMapFactory(DataMapFactory dataMapFactory) {
		this.dataMapFactory = dataMapFactory;
	}
	
	public void setDataflowPoolManager(ServiceDataflowPoolManager mgr) {
		this.dataflowPoolManager = mgr;
	}
	
	/**
	 * Requires the event dispatcher to be set; after this call, stage events drive service
	 * registration.
	 */
	public void start() {
		eventDispatcher.registerListener(this, StageRegisteredEvent.class);
		eventDispatcher.registerListener(this, StageUnregisteredEvent.class);
	}
	
	public void stop() {
		eventDispatcher.unregisterListener(this, StageRegisteredEvent.class);
		eventDispatcher.unregisterListener(this, StageUnregisteredEvent.class);
	}
	
	@ManagedAttribute(description="Service Statistics")
	public Collection<ServiceStatistics> getServiceStatistics() {
		return serviceStatus.getStatistics();
	}
	
	@ManagedOperation(description="Resets the statistics for the specified service")
	@ManagedOperationParameter(name="serviceName", description="Name of Service")
	public void resetServiceStatistics(String serviceName) {
		serviceStatus.reset(serviceName);
	}
	
	/**
	 * Borrows a dataflow process from the service's pool and executes the request on it.
	 */
	@Override
	@PreAuthorize("hasPermission(#request.serviceName, 'Platform.Service', 'EXECUTE')")
	public ServiceResponse process(ServiceRequest request) throws ServiceRuntimeException {
		Monitor monitor = MonitorFactory.start("ServiceRuntimeManager");
		String serviceName = request.getServiceName();
		
		// service pool names are the same as the original stage names
		StageRegistration stageReg = stageRuntimeManager.getRegisteredStage(serviceName);
		// A service is known only through its stage registration; without one, no pool lookup is
		// attempted.
		if(stageReg == null) {
			throw new ServiceNotFoundException("No service found with name: " + serviceName);
		}
		
		// Computed before the try, so a stage lacking an input or output port fails here
		// unwrapped, before any statistics are recorded or any process is borrowed.
		Set<String> outputFieldNames = getOutputFieldNames(stageReg, request);
		
		ServicePool servicePool = getPool(serviceName);
		// Only the context value "true", in any case, selects inspection mode. A missing or
		// different value gives real-time mode, because Boolean.valueOf returns false for null.
		boolean isPreview = Boolean.valueOf(request.getContext().get("__!preview.run.mode!__"));
		RunMode runMode = isPreview ? RunMode.INSPECTION : RunMode.REALTIME;
		
		boolean isRemote = RemoteMessageProcessor.isRemoteRequest(request);

		PooledDataflowProcess childProcess = null;
		// Recorded before the try, while the finished call sits in the finally block, so every
		// request reaching this point is counted as both requested and finished even if borrowing
		// or execution fails.
		serviceStatus.serviceProcessRequested(request.getServiceName());
		try {
			Monitor dataflowPoolBlockingMonitor = MonitorFactory.start("ServiceRuntimeManager.borrow." + serviceName);
			// May wait until the pool hands out a process; the time spent waiting is measured by
			// the per-service borrow monitor.
			childProcess = (PooledDataflowProcess)servicePool.borrowObject();
			dataflowPoolBlockingMonitor.stop();
			
			serviceStatus.serviceProcessExecuting(serviceName);
			
            // The options can include the server id override that the router sets when a routing
            // name points at this server.
            List<DataMap> resultRows = childProcess.execute(request.getContext().get("account.id"), runMode, request.getDataMaps(), request.getOptions(),isRemote);

			ServiceResponse response = new ServiceResponse();
			response.setServiceName(request.getServiceName());
			// Each result row is copied into a fresh map holding only the selected names with
			// non-null values. For example, a row {A=1, B=null, Z=9} with selected names A and B
			// gives {A=1}.
			for(DataMap data : resultRows) {
				DataMap newDataMap = dataMapFactory.create();
				
				for(String name : outputFieldNames) {
					Object value = data.get(name);
					if(value != null) {
						newDataMap.put(name, data.get(name));
					}
				}
				
				response.addDataMap(newDataMap);
			}
			
			return response;
		} catch(Exception e) {
			throw new ServiceRuntimeException(e);
		} finally {
			serviceStatus.serviceProcessFinished(serviceName);
			// A process is returned only if one was borrowed. A failure to return it is logged and
			// does not replace the response or the exception already thrown.
			if(childProcess != null) {
				try {
					servicePool.returnObject(childProcess);
				} catch (Exception e) {
					logger.error("Exception while returning object to pool", e);
				}
			}
			
			if(monitor != null) {
				monitor.stop();
			}
		}
	}
	
	@Override
	public void registerServiceListener(ServiceListener serviceListener) {
		logger.info("Registering ServiceListener: {}",serviceListener.getName());
		serviceListeners.add(serviceListener);
	}
	
	@Override
	public void unregisterServiceListener(ServiceListener serviceListener) {
		serviceListeners.remove(serviceListener);
		logger.info("Unregistering ServiceListener: {}",serviceListener.getName());
	}
	
	@Override
	public List<ServiceValidationResults> validate(DataflowVersionDefinition dataflowVersionDefinition, boolean skipValidationIfNotEnabled) throws ServiceRuntimeException {
		try {
			List<ServiceValidationResults> results = new ArrayList<>();
			StageRegistration stageRegistration = dataflowStageRegistrationFactory.createStageRegistration(dataflowVersionDefinition);
			synchronized (serviceListeners) {
				for(ServiceListener serviceListener : serviceListeners) {
					// With the flag false, every listener validates; with it true, only listeners
					// enabled for the stage's metadata do. The first ServiceExposureException ends
					// the loop and discards the results gathered so far.
					if(! skipValidationIfNotEnabled || serviceListener.isEnabled(stageRegistration.getMetadata())) {
						results.addAll(serviceListener.validate(stageRegistration));
					}
				}
			}
			
			return results;
		} catch (ServiceExposureException e) {
			throw new ServiceRuntimeException(e);
		}
	}

	private ServicePool getPool(String serviceName) {

		ServicePool servicePool = null;
		
		// try the lookup up to three times, waiting between attempts
		for(int x=0; x < 3; x++) {
			servicePool = dataflowPoolManager.getPool(serviceName);
			if(servicePool != null) {
				break;
			} else {
				try {
					// In the worst case there are three failed lookups and 1.5 seconds of
					// sleeping, since a sleep follows the third miss too, before
					// ServiceNotFoundException is thrown.
					Thread.sleep(500);
				} catch (InterruptedException e) {
					// The interrupt flag is restored, so any later sleep in this loop throws at
					// once and the remaining attempts run without waiting.
					Thread.currentThread().interrupt();
				}
			}
		}
		
		if(servicePool == null) {
			throw new ServiceNotFoundException("No service pool found with name: " + serviceName);
		}
		
		return servicePool;
	}
	
    /**
     * Keeps the request's column names except those found only in the input schema, then adds
     * every output field. For example, input fields {A, B}, output fields {B, C} and request
     * columns {A, B, X} give {B, X, C}. A is dropped as input-only, B is kept as an output field,
     * and X is kept because neither schema has it.
     */
    private Set<String> getOutputFieldNames(StageRegistration stage, ServiceRequest request) {
		Set<String> fieldNames = new HashSet<>();
		
		// Only the first input port and the first output port are considered.
		Port inputPort = stage.getMetadata().getStageInterface().getInputPorts().get(0);
		Set<String> inputFieldNames = inputPort.getSchema().getFieldNames();
		
		Port outputPort = stage.getMetadata().getStageInterface().getOutputPorts().get(0);
		Set<String> outputFieldNames = outputPort.getSchema().getFieldNames();
		
		for(String name : request.getColumnNames()) {
			if(! outputFieldNames.contains(name) && inputFieldNames.contains(name)) {
				continue;
			} else {
				fieldNames.add(name);
			}
		}
		
		fieldNames.addAll(outputFieldNames);
		return fieldNames;
    }
    
	private void performRegister(ServiceConfiguration service, StageRegistration registration, boolean updated) {
		// The service event is fired before any listener runs; its last argument tells whether the
		// registration's server is remote.
		eventDispatcher.fireEvent(new ServiceRegisteredEvent(service, updated, registration.getConfiguration().getServer().isRemote()));
		
		synchronized (serviceListeners) {
			for(ServiceListener serviceListener : serviceListeners) {
				try {
					// For an update, each listener first drops the old exposure under the same
					// name and then registers the new one. A failing listener is logged and
					// skipped, so the others still run.
					if(updated) {
						serviceListener.unregister(service.getName());
					} 
					serviceListener.register(registration);
				} catch (ServiceExposureException e) {
					logger.warn("Unable to expose service ["+service.getName()+"] as ["+serviceListener.getName()+"]: "+e.getMessage());
				}
			}
		}
		
		logger.debug("Service registered: {}",service.getName());
		serviceStatus.register(service.getName());
	}
	
	/**
	 * A null service does nothing. Statistics and the unregistered event come first. Unlike
	 * registration, a listener failure here stops the loop and propagates, so listeners after it
	 * are not called.
	 */
	private void performUnregister(ServiceConfiguration service) throws ServiceExposureException {
		if(service != null) {
			serviceStatus.unregister(service.getName());
			eventDispatcher.fireEvent(new ServiceUnregisteredEvent(service));
			
			synchronized (serviceListeners) {
				for(ServiceListener serviceListener : serviceListeners) {
					serviceListener.unregister(service.getName());
				}
			}
		}
	}

	@Override
	public void handleEvent(StageEvent event) {
		// Stage events that do not describe a service are ignored.
		if(! event.isService()) {
			return;
		}
		try {
			if(event instanceof StageRegisteredEvent) {
				StageRegisteredEvent registeredEvent = (StageRegisteredEvent)event;
				StageMetadata stageMetadata = registeredEvent.getStageRegistration().getMetadata();
				ServiceConfiguration service = 
						ServiceConfigurationConverter.createService(stageMetadata.getName(), stageMetadata.getStageInterface());
				this.performRegister(service, registeredEvent.getStageRegistration(), registeredEvent.isUpdate());
			} else if(event instanceof StageUnregisteredEvent) {
				StageUnregisteredEvent unregisteredEvent = (StageUnregisteredEvent)event;
				ServiceConfiguration service = 
						ServiceConfigurationConverter.createService(unregisteredEvent.getStageName(), unregisteredEvent.getStageInterface());
				this.performUnregister(service);
			}
		} catch (ServiceExposureException | ServiceConfigurationException e) {
			// Checked conversion or exposure failures are rethrown unchecked, because handleEvent
			// declares no exceptions.
			throw new RuntimeException(e);
		}
	}

	/**
	 * Clears the named pool if one exists. Unlike getPool there is no retry, and an unknown name
	 * is ignored.
	 */
	public void updateService(String serviceName) {
		ServicePool servicePool = dataflowPoolManager.getPool(serviceName);
		if(servicePool != null) {
			servicePool.clear();
		}
	}
}
