/*
 * Holds the settings of one process flow, set one by one. When createProcessFlow is called it
 * hands them to the factory, together with the status manager given at construction.
 */
package com.pb.spectrum.platform.server.runtime.core.processflow.impl;

import com.pb.spectrum.platform.server.config.api.processflow.ProcessFlowVersionDefinition;
import com.pb.spectrum.platform.server.runtime.executors.api.pflow.ProcessflowSettings;
import com.pb.spectrum.platform.server.runtime.core.processflow.engine.ProcessFlow;
import com.pb.spectrum.platform.server.runtime.core.processflow.engine.ProcessFlowFactory;
import com.pb.spectrum.platform.server.runtime.core.processflow.status.ProcessFlowStatusRuntimeManager;

import java.io.File;

public class ProcessFlowBuilder {
    private final ProcessFlowStatusRuntimeManager statusRuntimeManager;
    /**
     * Must be set before createProcessFlow, which calls it.
     */
    private ProcessFlowFactory processFlowFactory;
    /**
     * An id, definition or user left unset is passed on as null.
     */
    private String processId;
    private ProcessFlowVersionDefinition definition;
    private String user;

    /**
     * Every flow built here reports to this status manager.
     */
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

    /** The flows of the stand-in engine write no files of their own, so they need no output folder. */
    public void setOutputDir(File outputDir) {
    }

    /** The settings hold nothing yet that the stand-in engine reads. */
    public ProcessFlow createProcessFlow(ProcessflowSettings settings) {
        // Each call asks the factory again with the settings as they are at that moment.
        return processFlowFactory.createProcessFlow(processId, definition, user, statusRuntimeManager);
    }
}
