package com.pb.spectrum.platform.server.config.api.stage;

import com.pb.spectrum.platform.server.common.deploy.car.stage.StageMetadata;
import com.pb.spectrum.platform.server.common.remote.ServerDefinition;

/** Keeps the current interfaces of dynamic stages. */
public interface StageConfigurationProvider {

    void registerStage(StageMetadata metadata, ServerDefinition server, boolean updated);

    /** {@code real} is true when the stage itself goes away, not only its bean. */
    void unregisterStage(StageMetadata metadata, ServerDefinition server, boolean real);
}
