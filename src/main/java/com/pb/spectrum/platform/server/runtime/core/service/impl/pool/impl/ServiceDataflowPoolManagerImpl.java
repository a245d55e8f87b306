/*
 * Maintains a pool of dataflow processes per service name, driven by service registration events.
 * start registers the ServiceInput and ServiceOutput stages that the wrapper dataflows depend on,
 * then subscribes to registered and unregistered events. stop unsubscribes and closes every pool.
 * All three setters must run before start: start uses the dispatcher and stage runtime manager,
 * and each pool's supplier reads the stage and dataflow managers whenever it builds a process.
 */
package com.pb.spectrum.platform.server.runtime.core.service.impl.pool.impl;

import com.g1.dcg.stage.Stage;
import com.g1.dcg.stage.metadata.Port;
import com.g1.dcg.stage.metadata.StageInterface;
import com.pb.spectrum.platform.server.common.deploy.car.stage.StageMetadata;
import com.pb.spectrum.platform.server.common.eventing.EventListener;
import com.pb.spectrum.platform.server.common.eventing.ProductEventRuntimePublisher;
import com.pb.spectrum.platform.server.config.api.stage.StageRegistration;
import com.pb.spectrum.platform.server.runtime.api.stage.StageRuntimeException;
import com.pb.spectrum.platform.server.runtime.core.dataflow.DataflowRuntimeManager;
import com.pb.spectrum.platform.server.runtime.core.deploy.car.stage.AnnotatedStageRegistrationConfiguration;
import com.pb.spectrum.platform.server.runtime.core.service.ServiceEvent;
import com.pb.spectrum.platform.server.runtime.core.service.ServiceRegisteredEvent;
import com.pb.spectrum.platform.server.runtime.core.service.ServiceUnregisteredEvent;
import com.pb.spectrum.platform.server.runtime.core.service.impl.pool.ServiceDataflowPoolManager;
import com.pb.spectrum.platform.server.runtime.core.service.impl.pool.ServicePool;
import com.pb.spectrum.platform.server.runtime.core.stage.StageRuntimeManager;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A pool per service, made when the service is registered (again on an update) and closed when it is unregistered.
 * Registers the input and output stages of the services' dataflows at start.
 */
public class ServiceDataflowPoolManagerImpl implements ServiceDataflowPoolManager, EventListener<ServiceEvent> {

    /**
     * ConcurrentHashMap, so put and remove in handleEvent and get in getPool need no extra
     * locking.
     */
    private final Map<String, ServicePoolImpl> pools = new ConcurrentHashMap<>();
    private ProductEventRuntimePublisher eventDispatcher;
    private StageRuntimeManager stageRuntimeManager;
    private DataflowRuntimeManager dataflowRuntimeManager;

    public void setEventDispatcher(ProductEventRuntimePublisher eventDispatcher) {
        this.eventDispatcher = eventDispatcher;
    }

    public void setStageRuntimeManager(StageRuntimeManager stageRuntimeManager) {
        this.stageRuntimeManager = stageRuntimeManager;
    }

    public void setDataflowRuntimeManager(DataflowRuntimeManager dataflowRuntimeManager) {
        this.dataflowRuntimeManager = dataflowRuntimeManager;
    }

    public void start() throws StageRuntimeException {
        // InputStage gets one output port and OutputStage one input port, matching the port 0 each
        // stage uses.
        register(PooledDataflowProcessImpl.INPUT_STAGE, new PooledDataflowProcessImpl.InputStage(), false);
        register(PooledDataflowProcessImpl.OUTPUT_STAGE, new PooledDataflowProcessImpl.OutputStage(), true);
        // The stages are registered before the listeners, so no pool exists before the wrapper
        // stages its processes need.
        eventDispatcher.registerListener(this, ServiceRegisteredEvent.class);
        eventDispatcher.registerListener(this, ServiceUnregisteredEvent.class);
    }

    public void stop() {
        eventDispatcher.unregisterListener(this, ServiceRegisteredEvent.class);
        eventDispatcher.unregisterListener(this, ServiceUnregisteredEvent.class);
        // Each pool is closed before the map is emptied, so its idle processes are destroyed by
        // the pool and not just dropped.
        pools.values().forEach(ServicePoolImpl::close);
        pools.clear();
    }

    @Override
    public ServicePool getPool(String serviceName) {
        // Null when no registered event was seen for the name, or after it was unregistered or
        // stop ran.
        return pools.get(serviceName);
    }

    @Override
    public void handleEvent(ServiceEvent event) {
        String name = event.getService().getName();
        // A registered event replaces any existing pool for the name, and an unregistered event
        // removes it. Either way the displaced pool is closed, so processes built from the old
        // definition are not lent again. For example, registering S twice leaves only the second
        // pool and closes the first.
        ServicePoolImpl old = event instanceof ServiceRegisteredEvent
                ? pools.put(name, new ServicePoolImpl(() -> new PooledDataflowProcessImpl(name, stageRuntimeManager, dataflowRuntimeManager)))
                : pools.remove(name);
        // Null when the name had no pool, for example when a service that was never registered is
        // unregistered.
        if (old != null) {
            old.close();
        }
    }

    /**
     * Builds minimal metadata with one port: an input port when inputPort is true, otherwise an
     * output port.
     */
    private void register(String name, Stage stage, boolean inputPort) throws StageRuntimeException {
        StageInterface stageInterface = new StageInterface();
        stageInterface.setName(name);
        (inputPort ? stageInterface.getInputPorts() : stageInterface.getOutputPorts()).add(new Port());
        StageMetadata metadata = new StageMetadata();
        metadata.setName(name);
        metadata.setStageInterface(stageInterface);
        // The given stage instance is wrapped in an annotated registration configuration with no
        // second argument.
        stageRuntimeManager.register(new StageRegistration(metadata, new AnnotatedStageRegistrationConfiguration(stage, null)), false);
    }
}
