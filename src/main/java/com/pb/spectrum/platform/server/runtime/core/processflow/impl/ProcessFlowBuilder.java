package com.pb.spectrum.platform.server.runtime.core.processflow.impl;

import com.pb.spectrum.platform.server.config.api.processflow.ProcessFlowVersionDefinition;
import com.pb.spectrum.platform.server.runtime.executors.api.pflow.ProcessflowSettings;
import com.pb.spectrum.platform.server.runtime.core.processflow.engine.ProcessFlow;
import com.pb.spectrum.platform.server.runtime.core.processflow.engine.ProcessFlowFactory;
import com.pb.spectrum.platform.server.runtime.core.processflow.status.ProcessFlowStatusRuntimeManager;

import java.io.File;

public class ProcessFlowBuilder {
    private final ProcessFlowStatusRuntimeManager statusRuntimeManager;
    private ProcessFlowFactory processFlowFactory;
    private String processId;
    private ProcessFlowVersionDefinition definition;
    private String user;
    private File outputDir;

    public ProcessFlowBuilder(ProcessFlowStatusRuntimeManager statusRuntimeManager) {
        this.statusRuntimeManager = statusRuntimeManager;
    }

    public void setProcessFlowFactory(ProcessFlowFactory processFlowFactory) {
        this.processFlowFactory = processFlowFactory;
    }

    public void setProcessId(String processId) {
        this.processId = processId;
    }

    public void setDefinition(ProcessFlowVersionDefinition definition) {
        this.definition = definition;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public void setOutputDir(File outputDir) {
        this.outputDir = outputDir;
    }

    public ProcessFlow createProcessFlow(ProcessflowSettings settings) {
        throw new UnsupportedOperationException("Not yet: Process flows: submit, wait, stop, activity registry, status, notifications and the scheduled runner");
    }
}
