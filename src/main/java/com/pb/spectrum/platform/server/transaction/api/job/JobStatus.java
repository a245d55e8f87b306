package com.pb.spectrum.platform.server.transaction.api.job;

public interface JobStatus {
    /** ready, running, paused, reporting, succeeded, failed or cancelled */
    String getStatus();

    /** The comment of a cancel or the message of a failure, else null. */
    String getComment();

    /** The process flow that ran the job, else null. */
    String getProcessFlowId();
}
