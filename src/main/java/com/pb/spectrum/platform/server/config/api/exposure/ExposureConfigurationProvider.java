package com.pb.spectrum.platform.server.config.api.exposure;

import com.pb.spectrum.platform.server.config.api.flow.EntityType;

/** The exposed dataflows and process flows, by name. */
public interface ExposureConfigurationProvider {

    /** The exposed entity of that name and type; a dataflow or a process flow definition. */
    <T> T getExposedEntity(String name, EntityType type) throws ExposureConfigurationException;
}
