/*
 * Mutable holder for a created job process, its submit info and its status. Each field stays null
 * until its setter is called, and nothing here checks the values.
 */
package com.pb.spectrum.platform.server.runtime.core.job;

import com.pb.spectrum.platform.server.runtime.executors.api.job.JobSubmitInfo;
import com.pb.spectrum.platform.server.transaction.api.job.JobStatus;

/** A created job process with its submit info and status. */
public class JobProcessHolder {
    private JobProcess process;
    private JobSubmitInfo jobInfo;
    private JobStatus jobStatus;

    public JobProcess getProcess() {
        return process;
    }

    public void setProcess(JobProcess process) {
        this.process = process;
    }

    public JobSubmitInfo getJobInfo() {
        return jobInfo;
    }

    public void setJobInfo(JobSubmitInfo jobInfo) {
        this.jobInfo = jobInfo;
    }

    public void setJobStatus(JobStatus jobStatus) {
        this.jobStatus = jobStatus;
    }
}
