/*
 * Finds an exposed entity by name and type. Dataflows come from the injected
 * DataflowConfigurationProvider, and process flows are read from PROCESS_FLOWS_DIR. The result is
 * cast to whatever T the caller expects, so a caller expecting the wrong type gets a
 * ClassCastException where it uses the result.
 */
package com.pb.spectrum.platform.server.config.api.exposure.impl;

import com.pb.spectrum.platform.server.common.CommonSystemUtils;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowConfigurationException;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowConfigurationProvider;
import com.pb.spectrum.platform.server.config.api.exposure.ExposedEntityNotFoundException;
import com.pb.spectrum.platform.server.config.api.exposure.ExposureConfigurationException;
import com.pb.spectrum.platform.server.config.api.exposure.ExposureConfigurationProvider;
import com.pb.spectrum.platform.server.config.api.flow.EntityType;
import com.pb.spectrum.platform.server.config.api.processflow.ProcessFlowVersionDefinition;

import java.io.File;

import javax.xml.bind.DataBindingException;
import javax.xml.bind.JAXB;

/**
 * The exposed entities: a dataflow is exposed by its XML file in {@code app/conf/dataflows}, a process flow by its
 * XML file {@code NAME.xml} in {@code app/conf/processflows}.
 */
public class ExposureConfigurationProviderImpl implements ExposureConfigurationProvider {
    public static final File PROCESS_FLOWS_DIR = new File(CommonSystemUtils.CONF_DIR, "processflows");

    /**
     * Must be set before any dataflow lookup, which is the only place it is used.
     */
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
                // Every dataflow failure becomes a not-found error, including an existing file
                // that JAXB cannot read.
                throw new ExposedEntityNotFoundException(e.getMessage());
            }
        }
        File file = new File(PROCESS_FLOWS_DIR, name + ".xml");
        // A type other than ProcessFlow, or a missing file, falls through to the not-found error
        // below.
        if (type == EntityType.ProcessFlow && file.isFile()) {
            try {
                return (T) JAXB.unmarshal(file, ProcessFlowVersionDefinition.class);
            } catch (DataBindingException e) {
                // An existing process flow file that JAXB cannot read is a configuration error,
                // not a not-found error.
                throw new ExposureConfigurationException("Cannot read process flow [" + name + "]: " + e.getMessage());
            }
        }
        // A null type reaches this line and prints as "null" in the message.
        throw new ExposedEntityNotFoundException("No " + type + " [" + name + "] is exposed");
    }
}
