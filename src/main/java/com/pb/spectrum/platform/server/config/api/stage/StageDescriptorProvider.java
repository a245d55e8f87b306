package com.pb.spectrum.platform.server.config.api.stage;

import com.pb.spectrum.platform.server.common.deploy.car.stage.StageMetadata;

import java.util.Collection;

/** The metadata of a server's stages; called on remote servers. */
public interface StageDescriptorProvider {

    Collection<StageMetadata> getStages();
}
