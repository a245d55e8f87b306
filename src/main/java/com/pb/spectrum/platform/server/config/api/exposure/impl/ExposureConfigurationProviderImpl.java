package com.pb.spectrum.platform.server.config.api.exposure.impl;

import com.pb.spectrum.platform.server.config.api.dataflow.DataflowConfigurationException;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowConfigurationProvider;
import com.pb.spectrum.platform.server.config.api.exposure.ExposedEntityNotFoundException;
import com.pb.spectrum.platform.server.config.api.exposure.ExposureConfigurationException;
import com.pb.spectrum.platform.server.config.api.exposure.ExposureConfigurationProvider;
import com.pb.spectrum.platform.server.config.api.flow.EntityType;

/** The exposed entities: a dataflow is exposed by its XML file in {@code app/conf/dataflows}. */
public class ExposureConfigurationProviderImpl implements ExposureConfigurationProvider {
    private DataflowConfigurationProvider dataflowConfigurationProvider;

    public void setDataflowConfigurationProvider(DataflowConfigurationProvider dataflowConfigurationProvider) {
        this.dataflowConfigurationProvider = dataflowConfigurationProvider;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getExposedEntity(String name, EntityType type) throws ExposureConfigurationException {
        if (type == EntityType.Dataflow) {
            try {
                return (T) dataflowConfigurationProvider.getDataflow(name);
            } catch (DataflowConfigurationException e) {
                throw new ExposedEntityNotFoundException(e.getMessage());
            }
        }
        throw new ExposedEntityNotFoundException("No " + type + " [" + name + "] is exposed");
    }
}
