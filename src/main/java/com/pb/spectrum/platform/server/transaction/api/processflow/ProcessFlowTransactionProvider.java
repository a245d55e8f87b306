/*
 * Declares the calls that record a process flow's creation, its activity and state changes, and
 * the cleanup of one agent's flows.
 */
package com.pb.spectrum.platform.server.transaction.api.processflow;

import com.pb.spectrum.platform.server.config.api.processflow.ProcessFlowVersionDefinition;
import com.pb.spectrum.platform.server.runtime.api.processflow.event.ActivityEvent;
import com.pb.spectrum.platform.server.runtime.api.processflow.event.ProcessFlowEvent;

public interface ProcessFlowTransactionProvider {
    void createProcessFlow(String processId, String name, String agentRuntimeId, ProcessFlowVersionDefinition definition)
            throws ProcessFlowTransactionException;

    void activityStateChanged(ActivityEvent event) throws ProcessFlowTransactionException;

    void processFlowStateChanged(ProcessFlowEvent event) throws ProcessFlowTransactionException;

    /**
     * Takes the agent id as a plain string, whereas the job provider's cleanup takes an
     * AgentRuntimeIdentifier.
     */
    void cleanupProcessFlows(String agentRuntimeId) throws ProcessFlowTransactionException;
}
