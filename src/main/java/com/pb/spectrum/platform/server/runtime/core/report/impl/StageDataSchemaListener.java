/*
 * Keeps the report manager's data schemas for this server in step with stage registrations, once
 * start has subscribed the listener to both stage events. A registration that carries a schema
 * adds it, and an unregistration removes the schema of the same derived name. stop undoes both
 * subscriptions.
 */
package com.pb.spectrum.platform.server.runtime.core.report.impl;

import com.pb.spectrum.platform.server.common.deploy.car.stage.StageMetadata;
import com.pb.spectrum.platform.server.common.eventing.EventListener;
import com.pb.spectrum.platform.server.common.eventing.ProductEventRuntimePublisher;
import com.pb.spectrum.platform.server.common.remote.LocalServerProvider;
import com.pb.spectrum.platform.server.runtime.api.report.ReportRuntimeException;
import com.pb.spectrum.platform.server.runtime.core.report.ReportRuntimeManager;
import com.pb.spectrum.platform.server.runtime.core.stage.event.StageEvent;
import com.pb.spectrum.platform.server.runtime.core.stage.event.StageRegisteredEvent;
import com.pb.spectrum.platform.server.runtime.core.stage.event.StageUnregisteredEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Registers the data schema of a registered stage (its reporting tables) with the report manager for this server,
 * under the stage name plus "Schema", and unregisters it when the stage goes away.
 */
public class StageDataSchemaListener implements EventListener<StageEvent> {
    private static final Logger logger = LoggerFactory.getLogger(StageDataSchemaListener.class);

    private ReportRuntimeManager reportRuntimeManager;
    /**
     * Used only by start and stop, to subscribe and unsubscribe this listener.
     */
    private ProductEventRuntimePublisher eventDispatcher;
    private LocalServerProvider localServerConfigurationProvider;

    public void setReportRuntimeManager(ReportRuntimeManager reportRuntimeManager) {
        this.reportRuntimeManager = reportRuntimeManager;
    }

    public void setEventDispatcher(ProductEventRuntimePublisher eventDispatcher) {
        this.eventDispatcher = eventDispatcher;
    }

    public void setLocalServerConfigurationProvider(LocalServerProvider localServerConfigurationProvider) {
        this.localServerConfigurationProvider = localServerConfigurationProvider;
    }

    /**
     * Nothing reaches handleEvent until this registers the listener, so the dispatcher must be set
     * first.
     */
    public void start() {
        eventDispatcher.registerListener(this, StageRegisteredEvent.class);
        eventDispatcher.registerListener(this, StageUnregisteredEvent.class);
    }

    public void stop() {
        eventDispatcher.unregisterListener(this, StageRegisteredEvent.class);
        eventDispatcher.unregisterListener(this, StageUnregisteredEvent.class);
    }

    @Override
    public void handleEvent(StageEvent event) {
        if (event instanceof StageRegisteredEvent) {
            StageMetadata metadata = ((StageRegisteredEvent) event).getStageRegistration().getMetadata();
            // A stage without a schema registers nothing.
            if (metadata.getSchema() != null) {
                try {
                    // Example: a stage named Geocode gets the schema name GeocodeSchema, owned by
                    // the local server.
                    reportRuntimeManager.registerDataSchema(localServerConfigurationProvider.getLocalServer(),
                            metadata.getName() + "Schema", metadata.getSchema());
                } catch (ReportRuntimeException e) {
                    // A failed registration is only logged, so the exception does not leave
                    // handleEvent.
                    logger.error("Unable to register the data schema of stage {}", metadata.getName(), e);
                }
            }
        } else if (event instanceof StageUnregisteredEvent) {
            // Only the stage name is known here, so the schema name is rebuilt with the suffix
            // used at registration, letting the removal match.
            reportRuntimeManager.unregisterDataSchema(localServerConfigurationProvider.getLocalServer(),
                    ((StageUnregisteredEvent) event).getStageName() + "Schema");
        }
    }
}
