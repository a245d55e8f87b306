package com.pb.spectrum.platform.server.runtime.core.stage.impl;

import com.g1.dcg.stage.Settings;
import com.g1.dcg.stage.URLProvider;
import com.g1.dcg.stage.ValidationResults;
import com.g1.dcg.stage.metadata.ConcreteFieldType;
import com.g1.dcg.stage.metadata.Field;
import com.g1.dcg.stage.metadata.Port;
import com.g1.dcg.stage.metadata.Schema;
import com.pb.spectrum.api.persistence.lock.LockFactory;
import com.pb.spectrum.platform.server.common.deploy.car.stage.StageMetadata;
import com.pb.spectrum.platform.server.common.eventing.ProductEventRuntimePublisher;
import com.pb.spectrum.platform.server.common.remote.ServerDefinition;
import com.pb.spectrum.platform.server.common.validation.ValidationErrorType;
import com.pb.spectrum.platform.server.common.validation.ValidationException;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowStageDefinition;
import com.pb.spectrum.platform.server.config.api.remote.RemoteServerConfigurationProvider;
import com.pb.spectrum.platform.server.config.api.stage.DataflowStageRegistrationConfiguration;
import com.pb.spectrum.platform.server.config.api.stage.StageRegistration;
import com.pb.spectrum.platform.server.config.api.stage.StageRegistrationConfiguration;
import com.pb.spectrum.platform.server.runtime.api.dataflow.DataflowRuntimeException;
import com.pb.spectrum.platform.server.runtime.api.stage.StageRuntimeException;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.SettingsFactory;
import com.pb.spectrum.platform.server.runtime.core.stage.StageRegisteredException;
import com.pb.spectrum.platform.server.runtime.core.stage.StageRuntimeManager;
import com.pb.spectrum.platform.server.runtime.core.stage.event.StageRegisteredEvent;
import com.pb.spectrum.platform.server.runtime.core.stage.event.StageUnregisteredEvent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.Lock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jmx.export.annotation.ManagedAttribute;
import org.springframework.jmx.export.annotation.ManagedResource;

/**
 * This class is responsible for stage registration and maintaining the current runtime configuration of those stages.
 *
 */
@ManagedResource(objectName = "com.pb.spectrum.platform.runtime:manager=StageRuntimeManager", description = "Stage Runtime Manager")
public class StageRuntimeManagerImpl implements StageRuntimeManager {
    private static final Logger logger = LoggerFactory.getLogger(StageRuntimeManager.class);

    private static final String STAGE_RUNTIME_MANAGER_REGISTER_KEY = "StageRuntimeManager.register";

    /**
     * Keyed by stage name. It is read and changed only while holding stagesLock.
     */
    private Map<String, RegisteredStage> registeredStages = new HashMap<>();
    /**
     * Created in start() from lockFactory with a fixed key. Until then register,
     * performUnregister and the lookups fail on a null lock.
     */
    private Lock stagesLock;
    private RemoteServerConfigurationProvider serverConfigProvider;
    private ProductEventRuntimePublisher eventDispatcher;

    private SettingsFactory settingsFactory;
    private LockFactory lockFactory;

    /**
     * Static and appended to by every constructor call. Entries are added by name to the output
     * port schemas of service stages.
     */
    private static List<Field> commonOutputFields = new ArrayList<>();

    /**
     * Set by stop(). After that, unregister and unregisterAll return without doing anything, but
     * register still runs.
     */
    private boolean closed;

    // The local server.
    private ServerDefinition localServer;

    /**
     * Default constructor; adds the common status output fields.
     */
    public StageRuntimeManagerImpl() {
        // All three fields are string-typed. A service stage receives only those its schemas lack.
        Field field = new Field();
        field.setName("Status");
        field.setType(new ConcreteFieldType("string"));
        commonOutputFields.add(field);

        field = new Field();
        field.setName("Status.Code");
        field.setType(new ConcreteFieldType("string"));
        commonOutputFields.add(field);

        field = new Field();
        field.setName("Status.Description");
        field.setType(new ConcreteFieldType("string"));
        commonOutputFields.add(field);
    }

    /**
     * Start this component.
     */
    public void start() {
        logger.info("Started");
        // Needs setLockFactory and setRemoteServerConfigurationProvider called first. Most methods
        // dereference stagesLock or localServer.
        stagesLock = lockFactory.createLock(STAGE_RUNTIME_MANAGER_REGISTER_KEY);
        localServer = serverConfigProvider.getLocalServer();
    }

    /**
     * Stop this component.
     */
    public void stop() {
        closed = true;
        logger.info("Stopped");
    }

    /**
     * @param configProvider The configProvider to set.
     */
    public void setRemoteServerConfigurationProvider(final RemoteServerConfigurationProvider configProvider) {
        serverConfigProvider = configProvider;
    }

    /**
     * @param dispatcher The eventDispatcher to set.
     */
    public void setEventDispatcher(final ProductEventRuntimePublisher dispatcher) {
        eventDispatcher = dispatcher;
    }

    /**
     * @param factory The settingsFactory to set.
     */
    public void setSettingsFactory(final SettingsFactory factory) {
        settingsFactory = factory;
    }

    /**
     * @param lockFactory the lockFactory to set
     */
    public void setLockFactory(LockFactory lockFactory) {
        this.lockFactory = lockFactory;
    }

    @Override
    public StageRegistration getLocalRegisteredStage(String stageName) {
        return getRegisteredStage(stageName, localServer.getId());
    }

    @Override
    public StageRegistration getRegisteredStage(final String stageName) {
        // A null serverId resolves to the local server.
        return getRegisteredStage(stageName, null);

    }

    @Override
    public StageRegistration getRegisteredStage(final String stageName, final String serverId) {
        StageRegistration registration = null;
        logger.trace("Getting registered stage: {} serverId={}", stageName, serverId);

        stagesLock.lock();
        try {
            // Null is returned only for an unknown name.
            RegisteredStage registeredStage = registeredStages.get(stageName);
            if (registeredStage != null) {
                registration = new StageRegistration();
                registration.setMetadata(registeredStage.getMetadata());

                ServerDefinition server = null;
                // An id that the provider does not resolve to a server falls back to the local server.
                if (serverId != null) {
                    if (serverId.equals(localServer.getId())) {
                        server = localServer;
                    } else {
                        server = serverConfigProvider.getRemoteServerById(serverId);
                    }
                }
                if (server == null) {
                    server = localServer;
                }

                // A stage that is known but absent from the resolved server yields a registration with
                // metadata and no configuration, not null.
                if (registeredStage.isOnServer(server)) {
                    registration.setConfiguration(registeredStage.getConfiguration(server));
                } else {
                    // TODO: should this be warn level logging ??
                    logger.warn("Unable to find stage [" + stageName + "] on server [" + serverId + "]");
                }
            }
        } finally {
            stagesLock.unlock();
        }
        return registration;
    }

    @Override
    @ManagedAttribute(description = "Returns an array of stage registrations")
    public Collection<StageRegistration> getRegisteredStages() {
        // Builds new StageRegistration objects, so changing the returned list does not touch the
        // registry.
        List<StageRegistration> registeredStageList = new ArrayList<StageRegistration>();
        stagesLock.lock();
        try {
            for (RegisteredStage registeredStage : registeredStages.values()) {
                StageMetadata metadata = registeredStage.getMetadata();
                StageRegistrationConfiguration config = registeredStage.getConfiguration(localServer);
                // NOTE: if stage is on another server, get the stage registration
                // configuration of the first server where the stage is registered.
                // There really isn't a way to get the stage registration
                // configuration for a specific remote server without sending
                // messages to the remote systems. This situation occurs
                // for external stages during deploy validation when there
                // was no local stage running.
                if (config == null) {
                    // Iteration order of a HashMap, so which configuration is picked does not follow
                    // registration order.
                    config = registeredStage.getFirstConfiguration();
                }
                registeredStageList.add(new StageRegistration(metadata, config));
            }
        } finally {
            stagesLock.unlock();
        }
        return registeredStageList;
    }

    /*
     * (non-Javadoc)
     *
     * @see com.pb.spectrum.platform.server.runtime.api.stage.StageRuntimePublisher#register(com.pb.spectrum.platform.server.config.api.stage.StageRegistration,
     *      boolean)
     */
    @Override
    public void register(final StageRegistration registration, final boolean updated) throws StageRuntimeException {
        // Checked only when assertions are enabled. Otherwise a null registration fails at
        // getMetadata.
        assert (registration != null);
        StageMetadata metadata = registration.getMetadata();
        StageRegistrationConfiguration config = registration.getConfiguration();
        logger.debug("Registering stage {}", metadata.getName());
        stagesLock.lock();
        try {
            // Runs before descriptorsMatch, so the incoming and stored service interfaces both
            // carry the Status fields when compared.
            if (metadata.isService()) {
                addCommonFields(metadata);
            }
            boolean isNewRegistration = false;
            RegisteredStage registeredStage = registeredStages.get(metadata.getName());
            if (registeredStage == null) {
                isNewRegistration = true;
                // It is a new stage registering on our server
                registeredStage = new RegisteredStage(metadata);
                registeredStages.put(metadata.getName(), registeredStage);
            } else {
                StageMetadata existingMetadata = registeredStage.getMetadata();
                // An update replaces the metadata unconditionally. A plain re-registration keeps
                // the stored metadata and must match its trimmed name and its interface, or it is
                // rejected.
                if (updated) {
                    registeredStage.setMetadata(metadata);
                } else if (!descriptorsMatch(metadata, existingMetadata)) {
                    // TODO: need to be able to press on and register stage on
                    // another server, but still log a warning.
                    throw new StageRegisteredException("Stage " + metadata.getName()
                            + " has already been registered and interfaces don't match");
                }
            }
            // A local configuration is stamped with localServer, so lookups keyed by localServer
            // find it. Registering again from the same server replaces that server's
            // configuration.
            ServerDefinition serverForNewRegistration = registration.getConfiguration().isRemote() ? registration.getConfiguration().getServer() : localServer;
            config.setServer(serverForNewRegistration);
            registeredStage.addServer(serverForNewRegistration, config);

            // Adding a further server to an already known stage fires no event. The event is
            // dispatched while stagesLock is held.
            if (isNewRegistration || updated) {
                eventDispatcher.fireEvent(new StageRegisteredEvent(registration, updated));
            }
        } finally {
            stagesLock.unlock();
        }
    }

    /**
     * Any failure during unregistering is rethrown wrapped in DataflowRuntimeException.
     */
    public void unregister(final String name, final ServerDefinition server) {
        // This is to avoid unnecessary messages from being spammed onto a closed bus instance
        if (closed) {
            return;
        }

        try {
            performUnregister(name, server);
        } catch (Exception e) {
            throw new DataflowRuntimeException(e);
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see com.pb.spectrum.platform.server.runtime.api.stage.StageRuntimePublisher#unregister(java.lang.String)
     */
    @Override
    public void unregister(final String name) {
        unregister(name, localServer);
    }

    @Override
    public void unregisterAll(final ServerDefinition server) {
        // A null server is ignored.
        if (closed) {
            return;
        }

        if (server != null) {
            stagesLock.lock();
            try {
                Collection<RegisteredStage> stagesToRemove = new ArrayList<RegisteredStage>();
                // Stages are collected first and removed afterwards, because removing from
                // registeredStages while iterating its values would fail.
                for (RegisteredStage registeredStage : registeredStages.values()) {
                    if (registeredStage.removeServer(server)) {
                        stagesToRemove.add(registeredStage);
                    }
                }

                for (RegisteredStage stageToRemove : stagesToRemove) {
                    removeRegisteredStage(stageToRemove);
                }
            } finally {
                stagesLock.unlock();
            }
        }
    }

    /**
     * This method does the actual work of unregistering a stage from a server.
     *
     * @param registrationName
     *            The name of the stage.
     * @param server The server to unregister from.
     */
    private synchronized void performUnregister(final String registrationName, final ServerDefinition server) {
        logger.debug("Unregistering stage {}", registrationName);
        stagesLock.lock();
        try {
            RegisteredStage registeredStage = registeredStages.get(registrationName);
            if (registeredStage != null) {
                // True only once no server is left, so a stage still running elsewhere stays
                // registered.
                if (registeredStage.removeServer(server)) {
                    // If this was the last server where this registeredStage was
                    // running, then unregister.
                    removeRegisteredStage(registeredStage);
                }
            }
        } finally {
            stagesLock.unlock();
        }
    }

    /**
     * Removes the stage and fires the event unconditionally. Callers invoke this only after the
     * last server is gone.
     */
    private void removeRegisteredStage(final RegisteredStage registeredStage) {
        registeredStages.remove(registeredStage.getName());
        logger.debug("Firing unregistered event for stage {}", registeredStage.getName());
        eventDispatcher.fireEvent(new StageUnregisteredEvent(registeredStage.getName(), registeredStage.getMetadata()
                .getStageInterface(), registeredStage.getMetadata().isService()));
    }

    /**
     * Check that a stage being registered again matches the original registration in its name and stage interface.
     *
     * @param requestedMetadata
     *            descriptor of the stage being registered
     * @param existingMetadata
     *            previously registered stage descriptor
     * @return true if the descriptors are consistent
     */
    private boolean descriptorsMatch(final StageMetadata requestedMetadata, final StageMetadata existingMetadata) {
        // Names are compared after trimming; for example, " geo " matches "geo".
        return (stringsMatch(requestedMetadata.getName(), existingMetadata.getName()) &&
                requestedMetadata.getStageInterface().checkEquivalent(existingMetadata.getStageInterface()));
    }

    /**
     * Check two strings to see if they match. strings can be null, or if they are not null, trailing and leading white
     * space can be eliminated.
     *
     * @param first
     *            one of two strings; may be null
     * @param second
     *            one of two strings; may be null
     * @return true if the strings are both null, or they match on a character by character basis
     */
    private boolean stringsMatch(final String first, final String second) {
        String firstTrim = (first != null) ? first.trim() : null;
        String secondTrim = (second != null) ? second.trim() : null;
        // Two nulls match, while a null and a non-null never do.
        return (firstTrim != null && firstTrim.equals(secondTrim)) || (firstTrim == null && secondTrim == null);
    }

    /**
     * Adds common fields to service metadata.
     *
     * @param metadata
     *            descriptor of service stage
     */
    private void addCommonFields(final StageMetadata metadata) {
        addCommonFields(metadata.getStageInterface().getOutputPorts(), commonOutputFields);
    }

    /**
     * Add fields to the schema
     *
     * @param portSpecs
     *            array Of Port.
     * @param fieldsToAdd
     *            List of common fields that will be added to output ports of the service.
     */
    private void addCommonFields(final List<Port> portSpecs, final List<Field> fieldsToAdd) {
        for (Port port : portSpecs) {
            Schema schema = port.getSchema();
            for (Field field : fieldsToAdd) {
                // A field already present by name keeps its existing type.
                if (!schema.hasField(field.getName())) {
                    // only add if field is not already defined
                    schema.addField(field);
                }
            }
        }
    }

    /**
     * Private class representing a registered stage.
     *
     */
    private static class RegisteredStage {
        /**
         * While held in registeredStages, servers is never left empty, because removing the last
         * server also removes the stage.
         */
        private StageMetadata metadata;
        // Map of servers that the stage is running on (including the local server definition if the stage is running locally)
        private Map<ServerDefinition, StageRegistrationConfiguration> servers = new HashMap<ServerDefinition, StageRegistrationConfiguration>();

        RegisteredStage(final StageMetadata metadata) {
            this.metadata = metadata;
        }

        public void setMetadata(final StageMetadata metadata) {
            this.metadata = metadata;
        }

        /**
         * The metadata.
         *
         * @return StageMetadata
         */
        public StageMetadata getMetadata() {
            return metadata;
        }

        /**
         * The name.
         *
         * @return String.
         */
        public String getName() {
            return metadata.getName();
        }

        boolean isOnServer(final ServerDefinition server) {
            return servers.containsKey(server);
        }

        Set<ServerDefinition> getServers() {
            // A copy, so callers cannot alter the stage's server map.
            return new HashSet<>(servers.keySet());
        }

        StageRegistrationConfiguration getFirstConfiguration() {
            // Throws NoSuchElementException if no server is recorded.
            return servers.values().iterator().next();
        }

        public StageRegistrationConfiguration getConfiguration(ServerDefinition server) {
            return servers.get(server);
        }

        void addServer(ServerDefinition server, StageRegistrationConfiguration configuration) {
            servers.put(server, configuration);
        }

        boolean removeServer(ServerDefinition server) {
            servers.remove(server);
            // Returns true whenever the map ends up empty, whether or not the given server was
            // present.
            return servers.size() == 0;
        }
    }

    /**
     * Validate the stage settings.
     *
     * @param settingsString The settings to validate
     * @param serverId the Id of the server where the settings were retrieved.
     * @param stageName Name of the stage.
     * @param label Label of the stage.
     * @return ValidationResults
     */
    public ValidationResults validateStageSettings(final String serverId, final String stageName, final String label, final String settingsString) {
        // Unknown stages produce an error. Remote registrations, and stages not on the resolved
        // server, skip validation and return empty results.
        ValidationResults results = new ValidationResults();
        StageRegistration registration = getRegisteredStage(stageName, serverId);
        if (registration == null) {
            results.addError("Stage " + stageName + " not found");
        } else {
            // TODO: should this just go to the remote machine to do the validation
            if (registration.getConfiguration() != null && !registration.getConfiguration().isRemote()) {
                try {
                    // Null and zero-length settings are treated alike.
                    if (settingsString == null || settingsString.length() == 0) {
                        // Empty settings are only valid for stages without a settings class
                        if (registration.getMetadata().getSettingsClassname() == null) {
                            results.mergeResults(settingsFactory.validateStageSettings(settingsString, registration));
                        } else {
                            results.addError("Stage " + label + " has not been configured.");
                        }
                    } else {
                        results.mergeResults(settingsFactory.validateStageSettings(settingsString, registration));
                    }
                } catch (Exception e) {
                    // The stage label is appended in braces so the error can be traced to its
                    // stage.
                    results.addError(e.getMessage() + " {" + label + "}");
                }
            }
        }
        return results;
    }

    /**
     * Returns the stored metadata instance, or null for an unknown name.
     */
    public StageMetadata getStage(final String name) {
        stagesLock.lock();
        try {
            RegisteredStage registeredStage = registeredStages.get(name);
            return (registeredStage != null) ? registeredStage.metadata : null;
        } finally {
            stagesLock.unlock();
        }
    }

    /**
     * Returns null for an unknown name, not an empty set.
     */
    public Set<ServerDefinition> getServersForStage(final String name) {
        stagesLock.lock();
        try {
            RegisteredStage registeredStage = registeredStages.get(name);
            return (registeredStage != null) ? registeredStage.getServers() : null;
        } finally {
            stagesLock.unlock();
        }
    }

    @Override
    public boolean isOverwritableStage(DataflowStageDefinition dataflowStageDefinition)
            throws ValidationException {

        boolean result = false;

        try {
            // Resolved against the local server. The stage counts as overwritable when its parsed
            // settings implement URLProvider.
            StageRegistration stageRegistration = getRegisteredStage(dataflowStageDefinition.getStageName());
            Settings settings = settingsFactory.getSettings(dataflowStageDefinition.getSettings(), stageRegistration);
            result = settings instanceof URLProvider;
        } catch (com.g1.dcg.stage.ValidationException e) {
            com.pb.spectrum.platform.server.common.validation.ValidationResults results =
                    new com.pb.spectrum.platform.server.common.validation.ValidationResults();
            results.mergeResults(ValidationErrorType.Stage, dataflowStageDefinition.getLabel(),
                    dataflowStageDefinition.getDataflowLabel(), Arrays.asList(e.getResults().getErrors()));
            throw new ValidationException(results);
        }

        return result;
    }

    @Override
    public boolean isSubflowStage(String stageName) {
        boolean result = false;

        StageRegistration stageRegistration = getRegisteredStage(stageName);
        if (stageRegistration != null) {
            StageRegistrationConfiguration config = stageRegistration.getConfiguration();
            if (config != null) {
                result = stageRegistration.getConfiguration() instanceof DataflowStageRegistrationConfiguration;
            }
        }

        return result;
    }

}
