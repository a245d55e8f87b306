/*
 * Declares the server's job runtime operations on top of JobRuntimeProvider and
 * ProductJobExecutor. These cover creating a job process as a JobProcessHolder, binding a process
 * flow to a job id, cleanup, and submitting by definition id or by dataflow definition. They also
 * cover waiting on a job with a poll interval and timeout, and cancelling with or without a
 * comment.
 */
package com.pb.spectrum.platform.server.runtime.core.job;

import com.pb.spectrum.api.product.job.ProductJobExecutor;
import com.pb.spectrum.platform.server.common.validation.ValidationException;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowVersionDefinition;
import com.pb.spectrum.platform.server.runtime.api.job.JobRuntimeException;
import com.pb.spectrum.platform.server.runtime.api.job.JobRuntimeProvider;
import com.pb.spectrum.platform.server.runtime.executors.api.job.JobOptions;
import com.pb.spectrum.platform.server.runtime.executors.api.job.JobSubmitInfo;

public interface JobRuntimeManager extends JobRuntimeProvider, ProductJobExecutor {
    /**
     * Declares both ValidationException and JobRuntimeException, as submitJob does.
     * submitJobDataflow declares only ValidationException.
     */
    JobProcessHolder createJobProcess(String jobDefinitionId, JobOptions jobOptions) throws JobRuntimeException, ValidationException;

    void setProcessFlow(String jobId, String processFlowId) throws JobRuntimeException;

    void cleanup();

    JobSubmitInfo submitJob(String jobDefinitionId, JobOptions options) throws ValidationException, JobRuntimeException;

    boolean waitForJob(String jobId, long pollIntervalInMillis, long timeoutInMillis) throws JobRuntimeException;

    JobSubmitInfo submitJobDataflow(DataflowVersionDefinition jobDefinition, JobOptions jobOptions) throws ValidationException;

    void cancelJob(String jobId, String jobName);

    void cancelJob(String jobId, String jobName, String comment);
}
