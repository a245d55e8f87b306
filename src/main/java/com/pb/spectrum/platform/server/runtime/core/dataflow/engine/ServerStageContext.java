/*
 * Extends the stage context with what the dataflow engine knows about a stage: its id, its
 * process, the dataflow options, the run mode and its registration.
 */
package com.pb.spectrum.platform.server.runtime.core.dataflow.engine;

import com.g1.dcg.stage.StageContext;
import com.pb.spectrum.platform.server.config.api.stage.StageRegistration;
import com.pb.spectrum.platform.server.runtime.core.dataflow.DataflowRuntimeManager.DataflowProcess;
import com.pb.spectrum.platform.server.runtime.core.license.RunMode;

import java.util.Map;

/** The context the dataflow engine gives each stage it runs. */
public interface ServerStageContext extends StageContext {
    String getStageId();

    DataflowProcess getDataflow();

    Map<String, String> getOptions();

    RunMode getRunMode();

    StageRegistration getDescriptor();
}
