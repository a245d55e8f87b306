package com.pb.spectrum.platform.server.config.api.stage.impl;

import com.pb.spectrum.platform.server.common.deploy.car.stage.StageMetadata;
import com.pb.spectrum.platform.server.common.remote.ServerDefinition;
import com.pb.spectrum.platform.server.config.api.stage.StageConfigurationProvider;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The current interfaces of dynamic stages, per server, in memory. */
public class StageConfigurationProviderImpl implements StageConfigurationProvider {

    private final Map<String, StageMetadata> stages = new ConcurrentHashMap<>();

    @Override
    public void registerStage(StageMetadata metadata, ServerDefinition server, boolean updated) {
        stages.put(key(metadata, server), metadata);
    }

    /** Only a real removal forgets the stage; a bean going away keeps its interface. */
    @Override
    public void unregisterStage(StageMetadata metadata, ServerDefinition server, boolean real) {
        if (real) {
            stages.remove(key(metadata, server));
        }
    }

    private static String key(StageMetadata metadata, ServerDefinition server) {
        return (server != null ? server.getId() : "") + "/" + metadata.getName();
    }
}
