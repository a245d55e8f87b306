package com.pb.spectrum.platform.server.runtime.api.processflow.event;

public interface ProcessFlowEvent {
    String getProcessId();

    /** running, succeeded, failed or cancelled. */
    String getState();
}
