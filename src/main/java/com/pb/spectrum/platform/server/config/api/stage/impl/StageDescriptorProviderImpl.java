/*
 * Lists the metadata of stages registered with the runtime manager. It keeps only registrations
 * that have a configuration not marked remote. The runtime manager is injected through the setter
 * and must be set before getStages is called.
 */
package com.pb.spectrum.platform.server.config.api.stage.impl;

import com.pb.spectrum.platform.server.common.deploy.car.stage.StageMetadata;
import com.pb.spectrum.platform.server.config.api.stage.StageDescriptorProvider;
import com.pb.spectrum.platform.server.config.api.stage.StageRegistration;
import com.pb.spectrum.platform.server.runtime.core.stage.StageRuntimeManager;

import java.util.Collection;
import java.util.stream.Collectors;

/** The metadata of the stages that run on this server (not those of its remote servers). */
public class StageDescriptorProviderImpl implements StageDescriptorProvider {

    /**
     * Source of stage registrations; it stays null until the setter runs.
     */
    private StageRuntimeManager stageRuntimeManager;

    public void setStageRuntimeManager(StageRuntimeManager stageRuntimeManager) {
        this.stageRuntimeManager = stageRuntimeManager;
    }

    @Override
    public Collection<StageMetadata> getStages() {
        // A registration without a configuration is dropped rather than dereferenced, so only
        // configured, non-remote stages reach the returned list.
        return stageRuntimeManager.getRegisteredStages().stream()
                .filter(r -> r.getConfiguration() != null && !r.getConfiguration().isRemote())
                .map(StageRegistration::getMetadata).collect(Collectors.toList());
    }
}
