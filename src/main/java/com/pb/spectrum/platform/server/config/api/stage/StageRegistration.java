/*
 * Mutable, serializable pair of a stage's metadata and its configuration. The no-argument
 * constructor and the setters let it be filled in step by step, while the two-argument constructor
 * sets both at once. Both fields stay null until they are set.
 */
package com.pb.spectrum.platform.server.config.api.stage;

import com.pb.spectrum.platform.server.common.deploy.car.stage.StageMetadata;

import java.io.Serializable;

/** A registered stage: its metadata and its configuration. */
public class StageRegistration implements Serializable {

    private StageMetadata metadata;
    private StageRegistrationConfiguration configuration;

    public StageRegistration() {
    }

    public StageRegistration(StageMetadata metadata, StageRegistrationConfiguration configuration) {
        this.metadata = metadata;
        this.configuration = configuration;
    }

    public StageMetadata getMetadata() {
        return metadata;
    }

    public void setMetadata(StageMetadata metadata) {
        this.metadata = metadata;
    }

    public StageRegistrationConfiguration getConfiguration() {
        return configuration;
    }

    public void setConfiguration(StageRegistrationConfiguration configuration) {
        this.configuration = configuration;
    }
}
