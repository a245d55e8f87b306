/*
 * Submits a process flow by id with its settings and returns submission info. It also waits for a
 * flow, given a poll interval and a timeout in milliseconds, and reports the outcome as a boolean.
 */
package com.pb.spectrum.platform.server.runtime.api.processflow;

import com.pb.spectrum.platform.server.runtime.executors.api.pflow.ProcessFlowSubmitInfo;
import com.pb.spectrum.platform.server.runtime.executors.api.pflow.ProcessflowSettings;

public interface ProcessFlowRuntimeProvider {
    ProcessFlowSubmitInfo submitProcessFlow(String processId, ProcessflowSettings processflowSettings);

    boolean waitForProcessFlow(String id, long pollInterval, long timeoutInMillis);
}
