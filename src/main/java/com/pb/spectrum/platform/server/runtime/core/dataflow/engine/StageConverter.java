package com.pb.spectrum.platform.server.runtime.core.dataflow.engine;

import com.pb.spectrum.platform.server.config.api.dataflow.DataflowStageDefinition;
import com.pb.spectrum.platform.server.config.api.stage.StageRegistration;
import com.pb.spectrum.platform.server.runtime.api.microflow.MicroFlowException;

import java.util.Map;

/** Replaces a stage of a dataflow before it runs; null keeps the stage as it is. */
public interface StageConverter {
    DataflowStageDefinition convert(StageRegistration stageRegistration, DataflowStageDefinition dataflowStageDefinition, Map<String, String> dataflowOptions) throws MicroFlowException;
}
