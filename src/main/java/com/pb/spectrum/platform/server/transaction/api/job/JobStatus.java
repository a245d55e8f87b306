package com.pb.spectrum.platform.server.transaction.api.job;

import java.util.Map;

public interface JobStatus {
    /** ready, running, paused, reporting, succeeded, failed or cancelled */
    String getStatus();

    /** The comment of a cancel or the message of a failure, else null. */
    String getComment();

    /** The process flow that ran the job, else null. */
    String getProcessFlowId();

    /** The job's reports by name. */
    Map<String, byte[]> getReports();
}
