package com.pb.spectrum.platform.server.runtime.core.processflow.engine.impl;

import com.pb.spectrum.platform.server.config.api.processflow.ProcessFlowVersionDefinition;
import com.pb.spectrum.platform.server.runtime.core.job.JobRuntimeManager;
import com.pb.spectrum.platform.server.runtime.core.processflow.ProcessFlowRuntimeManager;
import com.pb.spectrum.platform.server.runtime.core.processflow.engine.ProcessFlow;
import com.pb.spectrum.platform.server.runtime.core.processflow.engine.ProcessFlowFactory;
import com.pb.spectrum.platform.server.runtime.core.processflow.status.ProcessFlowStatusRuntimeManager;
import com.pb.spectrum.platform.server.transaction.api.job.JobTransactionProvider;

import java.util.concurrent.ExecutorService;

/**
 * Stand-in process-flow engine (see README): makes flows that run their activities one after another on the
 * thread the manager runs them on (its executor), each dataflow activity as a job.
 */
public class ProcessFlowFactoryImpl implements ProcessFlowFactory {

    private JobRuntimeManager jobRuntimeManager;
    private JobTransactionProvider jobTransactionProvider;
    private ProcessFlowRuntimeManager processFlowRuntimeManager;

    public void setJobRuntimeManager(JobRuntimeManager jobRuntimeManager) {
        this.jobRuntimeManager = jobRuntimeManager;
    }

    public void setJobTransactionProvider(JobTransactionProvider jobTransactionProvider) {
        this.jobTransactionProvider = jobTransactionProvider;
    }

    /** The activity registry. */
    public void setProcessFlowRuntimeManager(ProcessFlowRuntimeManager processFlowRuntimeManager) {
        this.processFlowRuntimeManager = processFlowRuntimeManager;
    }

    @Override
    public void setExecutor(ExecutorService executor) {
        // the manager runs each flow on this executor; a flow needs no other thread
    }

    @Override
    public ProcessFlow createProcessFlow(String processId, ProcessFlowVersionDefinition definition, String user,
            ProcessFlowStatusRuntimeManager statusRuntimeManager) {
        return new ProcessFlowImpl(processId, definition, user, statusRuntimeManager, jobRuntimeManager,
                jobTransactionProvider, processFlowRuntimeManager);
    }
}
