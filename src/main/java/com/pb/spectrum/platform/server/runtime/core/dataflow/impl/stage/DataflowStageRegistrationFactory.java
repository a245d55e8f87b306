package com.pb.spectrum.platform.server.runtime.core.dataflow.impl.stage;

import com.pb.spectrum.platform.server.config.api.dataflow.DataflowVersionDefinition;
import com.pb.spectrum.platform.server.config.api.stage.StageRegistration;

/** The stage registration that a dataflow stands for. */
public interface DataflowStageRegistrationFactory {
    StageRegistration createStageRegistration(DataflowVersionDefinition dataflow);
}
