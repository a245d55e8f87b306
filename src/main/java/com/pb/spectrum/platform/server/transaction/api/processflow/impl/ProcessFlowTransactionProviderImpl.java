package com.pb.spectrum.platform.server.transaction.api.processflow.impl;

import com.pb.spectrum.platform.server.config.api.processflow.ProcessFlowVersionDefinition;
import com.pb.spectrum.platform.server.runtime.api.processflow.event.ActivityEvent;
import com.pb.spectrum.platform.server.runtime.api.processflow.event.ProcessFlowEvent;
import com.pb.spectrum.platform.server.transaction.api.processflow.ProcessFlowTransactionProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/** The process flows of this server, their states and the jobs of their activities, kept in memory. */
public class ProcessFlowTransactionProviderImpl implements ProcessFlowTransactionProvider {
    private final Map<String, Record> processFlows = new ConcurrentHashMap<>();

    @Override
    public void createProcessFlow(String processId, String name, String agentRuntimeId, ProcessFlowVersionDefinition definition) {
        processFlows.put(processId, new Record(agentRuntimeId));
    }

    @Override
    public void activityStateChanged(ActivityEvent event) {
        Record record = processFlows.get(event.getProcessId());
        if (record != null && event.getJobId() != null && !record.jobIds.contains(event.getJobId())) {
            record.jobIds.add(event.getJobId());
        }
    }

    @Override
    public void processFlowStateChanged(ProcessFlowEvent event) {
        Record record = processFlows.get(event.getProcessId());
        if (record != null) {
            record.state = event.getState();
        }
    }

    @Override
    public void cleanupProcessFlows(String agentRuntimeId) {
        processFlows.values().forEach(record -> {
            if (record.agentRuntimeId.equals(agentRuntimeId) && ("ready".equals(record.state) || "running".equals(record.state))) {
                record.state = "failed";
            }
        });
    }

    /** The ids of the jobs the process flow's activities ran, in the order they started. */
    public List<String> getJobIds(String processId) {
        Record record = processFlows.get(processId);
        return record != null ? new ArrayList<>(record.jobIds) : new ArrayList<>();
    }

    private static class Record {
        private final String agentRuntimeId;
        private final List<String> jobIds = new CopyOnWriteArrayList<>();
        private volatile String state = "ready";

        Record(String agentRuntimeId) {
            this.agentRuntimeId = agentRuntimeId;
        }
    }
}
