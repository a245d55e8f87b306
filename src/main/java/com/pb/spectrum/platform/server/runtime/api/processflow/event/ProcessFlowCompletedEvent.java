package com.pb.spectrum.platform.server.runtime.api.processflow.event;

/** The process flow has ended. */
public interface ProcessFlowCompletedEvent extends ProcessFlowEvent {
}
