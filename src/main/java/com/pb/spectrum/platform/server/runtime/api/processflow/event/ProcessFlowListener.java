/*
 * Receives state changes of whole process flows and of their activities.
 */
package com.pb.spectrum.platform.server.runtime.api.processflow.event;

public interface ProcessFlowListener {
    void processFlowStateChanged(ProcessFlowEvent event);

    void activityStateChanged(ActivityEvent event);
}
