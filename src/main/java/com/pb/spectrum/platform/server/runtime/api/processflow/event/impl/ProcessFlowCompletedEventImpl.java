/*
 * Completed-flow event that adds nothing to the base event; its type alone lets listeners tell a
 * completion apart.
 */
package com.pb.spectrum.platform.server.runtime.api.processflow.event.impl;

import com.pb.spectrum.platform.server.runtime.api.processflow.event.ProcessFlowCompletedEvent;

public class ProcessFlowCompletedEventImpl extends ProcessFlowEventImpl implements ProcessFlowCompletedEvent {
    public ProcessFlowCompletedEventImpl(String processId, String state) {
        super(processId, state);
    }
}
