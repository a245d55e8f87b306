package com.pb.spectrum.platform.server.runtime.api.job;

/** The states of a job, in the order a job goes through them; the job's status is the lower-case name. */
public enum JobProcessState {
    RUNNING,
    PAUSED,
    REPORTING,
    SUCCEEDED,
    FAILED,
    CANCELLED;

    /** Whether the job has ended. */
    public boolean isDead() {
        return this == SUCCEEDED || this == FAILED || this == CANCELLED;
    }
}
