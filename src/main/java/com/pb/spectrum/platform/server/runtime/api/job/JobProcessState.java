package com.pb.spectrum.platform.server.runtime.api.job;

public enum JobProcessState {
    RUNNING;

    /** Whether the job has ended. */
    public boolean isDead() {
        throw new UnsupportedOperationException("Not yet: Jobs: a dataflow engine stand-in, and submit, wait, pause, resume, cancel and clean up a job");
    }
}
