package com.pb.spectrum.platform.server.runtime.core.job.impl.decorator.report;

import com.pb.spectrum.platform.server.transaction.api.job.JobTransactionProvider;
import com.pb.spectrum.platform.server.runtime.core.dataflow.DataflowRuntimeManager.DataflowDecorator;

/** Gives a job's stages the Report interface that stores their reporting rows. */
public class ReportEventDataflowDecorator implements DataflowDecorator {
    private final String jobId;
    private final JobTransactionProvider jobTransactionProvider;
    private final String jobNumber;

    public ReportEventDataflowDecorator(String jobId, JobTransactionProvider jobTransactionProvider, String jobNumber) {
        this.jobId = jobId;
        this.jobTransactionProvider = jobTransactionProvider;
        this.jobNumber = jobNumber;
    }
}
