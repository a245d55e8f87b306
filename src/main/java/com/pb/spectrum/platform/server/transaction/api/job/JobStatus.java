package com.pb.spectrum.platform.server.transaction.api.job;

public interface JobStatus {
    /** ready, running, paused, reporting, succeeded, failed or cancelled */
    String getStatus();
}
