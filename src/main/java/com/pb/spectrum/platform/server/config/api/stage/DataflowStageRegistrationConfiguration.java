package com.pb.spectrum.platform.server.config.api.stage;

import com.pb.spectrum.platform.server.config.api.dataflow.DataflowVersionDefinition;

/** The configuration of a stage that stands for a dataflow (a subflow). */
public class DataflowStageRegistrationConfiguration extends StageRegistrationConfiguration {

    private final transient DataflowVersionDefinition dataflow;

    public DataflowStageRegistrationConfiguration(DataflowVersionDefinition dataflow) {
        this.dataflow = dataflow;
    }

    public DataflowVersionDefinition getDataflow() {
        return dataflow;
    }
}
