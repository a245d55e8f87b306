package com.pb.spectrum.platform.server.runtime.core.stage;

import com.pb.spectrum.platform.server.common.remote.ServerDefinition;
import com.pb.spectrum.platform.server.common.validation.ValidationException;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowStageDefinition;
import com.pb.spectrum.platform.server.config.api.stage.StageRegistration;
import com.pb.spectrum.platform.server.runtime.api.stage.StageRuntimeProvider;
import com.pb.spectrum.platform.server.runtime.api.stage.StageRuntimePublisher;
import com.pb.spectrum.platform.server.runtime.api.stage.StageSettingsValidator;

import java.util.Collection;

/**
 * Registry of stages by name. It tracks which servers run each stage and the configuration used on
 * each one.
 */
public interface StageRuntimeManager extends StageRuntimeProvider, StageRuntimePublisher, StageSettingsValidator {
    // Stage property used to override the server id.
    public static final String SERVER_ID_OVERRIDE_PROPERTY = "__g1_internal_server_id_override_property__";

    /**
     * Unregister all stages that were added for the given server.
     *
     * @param server  The remote server to unregister from. Can be the Local server.
     */
    void unregisterAll(ServerDefinition server);

    /**
     * Return the {@code StageRegistration} for the named stage.
     *
     * @param stageName Unique name of stage
     * @return StageRegistration
     */
    StageRegistration getRegisteredStage(String stageName);

    /**
     * Return the registration of the named stage on the given server. If the serverId is null or unknown, the local
     * server is used. If no stage with the specified name is found, null is returned.
     *
     * @param stageName  Unique name of stage
     * @param serverId   Id of the server on which the stage is running, may be null
     * @return StageRegistration
     */
    StageRegistration getRegisteredStage(String stageName, String serverId);

    /**
     * Return a collection of all registered stages, whether they are running locally, remotely, or both.
     *
     * @return Collection<StageRegistration>
     */
    Collection<StageRegistration> getRegisteredStages();

    /**
     * Gets the registered stage running locally.
     */
    StageRegistration getLocalRegisteredStage(String stageName);

    /**
     * Decides whether a dataflow stage definition may be overwritten. Throws ValidationException
     * when the definition's settings fail validation against the stage's registration.
     */
    boolean isOverwritableStage(DataflowStageDefinition dataflowStageDefinition) throws ValidationException;

    /**
     * False for an unknown name or a stage with no configuration. True only when the configuration
     * is a dataflow stage registration.
     */
    boolean isSubflowStage(String stageName);
}
