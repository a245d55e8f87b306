package com.pb.spectrum.platform.server.runtime.core.job.impl.decorator.override;

import com.pb.spectrum.platform.server.runtime.executors.api.job.JobOptions;
import com.pb.spectrum.platform.server.runtime.core.dataflow.DataflowRuntimeManager.DataflowDecorator;

/** Applies a job's options to its dataflow: stream location overrides, dataflow options, node count. */
public class OverrideDataflowDecorator implements DataflowDecorator {
    private final JobOptions jobOptions;
    private final int nodeCount;

    public OverrideDataflowDecorator(JobOptions jobOptions, int nodeCount) {
        this.jobOptions = jobOptions;
        this.nodeCount = nodeCount;
    }
}
