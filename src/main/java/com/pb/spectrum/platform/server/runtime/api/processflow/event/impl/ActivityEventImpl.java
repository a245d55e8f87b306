/*
 * Immutable activity event carrying a process id, an activity, a state and an optional job id.
 * Only the process id and job id have getters; the activity and state appear only in toString.
 * That gives p1 load running job j7, or p1 load running when the job id is null.
 */
package com.pb.spectrum.platform.server.runtime.api.processflow.event.impl;

import com.pb.spectrum.platform.server.runtime.api.processflow.event.ActivityEvent;

public class ActivityEventImpl implements ActivityEvent {
    private final String processId;
    private final String activity;
    private final String state;
    private final String jobId;

    public ActivityEventImpl(String processId, String activity, String state, String jobId) {
        this.processId = processId;
        this.activity = activity;
        this.state = state;
        this.jobId = jobId;
    }

    @Override
    public String getProcessId() {
        return processId;
    }

    @Override
    public String getJobId() {
        return jobId;
    }

    @Override
    public String toString() {
        return processId + " " + activity + " " + state + (jobId != null ? " job " + jobId : "");
    }
}
