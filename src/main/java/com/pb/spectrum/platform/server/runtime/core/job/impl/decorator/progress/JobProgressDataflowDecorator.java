package com.pb.spectrum.platform.server.runtime.core.job.impl.decorator.progress;

import com.pb.spectrum.platform.server.runtime.core.dataflow.DataflowRuntimeManager.DataflowDecorator;

/** Reports a job's progress to its monitor. */
public class JobProgressDataflowDecorator implements DataflowDecorator {
    private final JobProgressMonitor monitor;

    public JobProgressDataflowDecorator(JobProgressMonitor monitor) {
        this.monitor = monitor;
    }
}
