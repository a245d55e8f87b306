/*
 * Result of submitting a process flow, holding only the id it was constructed with.
 */
package com.pb.spectrum.platform.server.runtime.executors.api.pflow;

public class ProcessFlowSubmitInfo {
    private final String pflowId;

    public ProcessFlowSubmitInfo(String pflowId) {
        this.pflowId = pflowId;
    }

    public String getPflowId() {
        return pflowId;
    }
}
