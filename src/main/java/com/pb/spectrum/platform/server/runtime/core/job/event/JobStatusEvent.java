package com.pb.spectrum.platform.server.runtime.core.job.event;

import com.pb.spectrum.platform.server.common.eventing.Event;

/** The product event of a job's new status (running, paused, reporting, succeeded, failed, cancelled). */
public class JobStatusEvent implements Event {
    private final String jobId;
    private final String status;

    public JobStatusEvent(String jobId, String status) {
        this.jobId = jobId;
        this.status = status;
    }

    public String getJobId() {
        return jobId;
    }

    public String getStatus() {
        return status;
    }
}
