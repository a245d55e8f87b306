package com.pb.spectrum.platform.server.runtime.core.task.job;

import com.pb.spectrum.platform.server.runtime.executors.api.job.JobOptions;

/** A scheduled task that runs a job. */
public interface JobTask {
    String getJobName();

    JobOptions getJobOptions();
}
