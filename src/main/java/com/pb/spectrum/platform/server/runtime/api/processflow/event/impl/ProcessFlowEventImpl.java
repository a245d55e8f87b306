/*
 * Immutable process flow event holding a process id and a state. toString joins them with a space,
 * for example p1 succeeded. It is also the base of the completed-flow event.
 */
package com.pb.spectrum.platform.server.runtime.api.processflow.event.impl;

import com.pb.spectrum.platform.server.runtime.api.processflow.event.ProcessFlowEvent;

public class ProcessFlowEventImpl implements ProcessFlowEvent {
    private final String processId;
    private final String state;

    public ProcessFlowEventImpl(String processId, String state) {
        this.processId = processId;
        this.state = state;
    }

    @Override
    public String getProcessId() {
        return processId;
    }

    @Override
    public String getState() {
        return state;
    }

    @Override
    public String toString() {
        return processId + " " + state;
    }
}
