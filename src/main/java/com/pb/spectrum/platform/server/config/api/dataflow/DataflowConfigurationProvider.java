package com.pb.spectrum.platform.server.config.api.dataflow;

import com.pb.spectrum.platform.server.common.validation.ValidationResults;

/** The stored dataflows: validated, exported as XML and read by name. */
public interface DataflowConfigurationProvider {

    ValidationResults validateDataflow(DataflowVersionDefinition dataflow);

    String exportDataflow(DataflowVersionDefinition dataflow) throws DataflowConfigurationException;

    DataflowVersionDefinition getDataflow(String name) throws DataflowConfigurationException;
}
