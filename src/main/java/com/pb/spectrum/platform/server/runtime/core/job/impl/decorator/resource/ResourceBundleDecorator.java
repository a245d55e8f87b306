package com.pb.spectrum.platform.server.runtime.core.job.impl.decorator.resource;

import com.pb.spectrum.platform.server.transaction.api.job.JobTransactionProvider;
import com.pb.spectrum.platform.server.runtime.core.dataflow.DataflowRuntimeManager.DataflowDecorator;

/** Gives a job's stages a ResourceBundleFactory whose bundles are kept with the job. */
public class ResourceBundleDecorator implements DataflowDecorator {
    private final String jobId;
    private final JobTransactionProvider jobTransactionProvider;

    public ResourceBundleDecorator(String jobId, JobTransactionProvider jobTransactionProvider) {
        this.jobId = jobId;
        this.jobTransactionProvider = jobTransactionProvider;
    }
}
