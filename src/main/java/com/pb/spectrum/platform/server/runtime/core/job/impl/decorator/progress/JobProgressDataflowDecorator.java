/*
 * Forwards every state change of a job's process, with its comment, to that job's progress
 * monitor; the process argument is ignored.
 */
package com.pb.spectrum.platform.server.runtime.core.job.impl.decorator.progress;

import com.pb.spectrum.platform.server.runtime.api.job.JobProcessState;
import com.pb.spectrum.platform.server.runtime.core.dataflow.DataflowRuntimeManager.DataflowDecorator;
import com.pb.spectrum.platform.server.runtime.core.dataflow.DataflowRuntimeManager.DataflowProcess;

/** Reports a job's progress to its monitor. */
public class JobProgressDataflowDecorator implements DataflowDecorator {
    private final JobProgressMonitor monitor;

    public JobProgressDataflowDecorator(JobProgressMonitor monitor) {
        this.monitor = monitor;
    }

    @Override
    public void stateChanged(DataflowProcess process, JobProcessState state, String comment) {
        // Nothing is filtered: PAUSED and REPORTING reach the monitor just as the end states do.
        monitor.stateChanged(state, comment);
    }
}
