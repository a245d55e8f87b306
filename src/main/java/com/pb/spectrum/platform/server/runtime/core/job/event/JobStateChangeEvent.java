/*
 * Built by JobProcessImpl on each state change and given to the listeners registered for it. It
 * holds the process itself, so a handler can read the job id or pause, resume or cancel the job.
 */
package com.pb.spectrum.platform.server.runtime.core.job.event;

import com.pb.spectrum.platform.server.common.eventing.Event;
import com.pb.spectrum.platform.server.runtime.api.job.JobProcessState;
import com.pb.spectrum.platform.server.runtime.core.job.JobProcess;

/** A job process entered a new state. */
public class JobStateChangeEvent implements Event {
    private final JobProcess process;
    private final JobProcessState state;

    public JobStateChangeEvent(JobProcess process, JobProcessState state) {
        this.process = process;
        this.state = state;
    }

    public JobProcess getProcess() {
        return process;
    }

    public JobProcessState getState() {
        return state;
    }
}
