package com.pb.spectrum.platform.server.runtime.api.processflow.event;

/** An activity of a process flow changed state; a dataflow activity names its job. */
public interface ActivityEvent {
    String getProcessId();

    String getJobId();
}
