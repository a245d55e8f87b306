package com.pb.spectrum.platform.server.runtime.core.processflow.engine;

import com.pb.spectrum.platform.server.config.api.processflow.ProcessFlowVersionDefinition;
import com.pb.spectrum.platform.server.runtime.core.processflow.status.ProcessFlowStatusRuntimeManager;

import java.util.concurrent.ExecutorService;

/** Makes the process flows that ProcessFlowBuilder builds. */
public interface ProcessFlowFactory {
    void setExecutor(ExecutorService executor);

    /** A flow that runs the definition's activities as the user and tells its events to the status manager. */
    ProcessFlow createProcessFlow(String processId, ProcessFlowVersionDefinition definition, String user,
            ProcessFlowStatusRuntimeManager statusRuntimeManager);
}
