/*
 * Keeps one Record per process id in a ConcurrentHashMap and, after each change, saves the name,
 * agent, state and comma-joined job ids through RecordFolder; start reads them back. setFolder has
 * to come before start and before any event, because records is null until then. Creation adds a
 * ready record, activity events append each job id once, process flow events replace the state,
 * and cleanup marks one agent's ready or running flows as failed. Events for unknown process ids
 * are ignored rather than reported.
 */
package com.pb.spectrum.platform.server.transaction.api.processflow.impl;

import com.pb.spectrum.platform.server.config.api.processflow.ProcessFlowVersionDefinition;
import com.pb.spectrum.platform.server.runtime.api.processflow.event.ActivityEvent;
import com.pb.spectrum.platform.server.runtime.api.processflow.event.ProcessFlowEvent;
import com.pb.spectrum.platform.server.transaction.api.impl.RecordFolder;
import com.pb.spectrum.platform.server.transaction.api.processflow.ProcessFlowTransactionProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The process flows of this server, their states and the jobs of their activities, each kept in its folder and
 * read back at start.
 */
public class ProcessFlowTransactionProviderImpl implements ProcessFlowTransactionProvider {
    private final Map<String, Record> processFlows = new ConcurrentHashMap<>();
    private RecordFolder records;

    public void setFolder(File folder) {
        records = new RecordFolder(folder);
    }

    public void start() {
        records.load().forEach((id, saved) -> {
            Record record = new Record(saved.getProperty("name"), saved.getProperty("agent"));
            record.state = saved.getProperty("state");
            // The default "" covers a missing key, and the check keeps an empty saved list from
            // turning into one blank id, because "".split(",") yields [""].
            if (!saved.getProperty("jobs", "").isEmpty()) {
                // A saved value of j1,j2 becomes [j1, j2], in the saved order.
                record.jobIds.addAll(Arrays.asList(saved.getProperty("jobs").split(",")));
            }
            processFlows.put(id, record);
        });
    }

    @Override
    public void createProcessFlow(String processId, String name, String agentRuntimeId, ProcessFlowVersionDefinition definition) {
        Record record = new Record(name, agentRuntimeId);
        // A repeated processId replaces the old record, dropping its job ids and state.
        processFlows.put(processId, record);
        save(processId, record);
    }

    @Override
    public void activityStateChanged(ActivityEvent event) {
        Record record = processFlows.get(event.getProcessId());
        // Each job id is added once, at its first event; events without a job id, or for an
        // unknown flow, change nothing and skip the save.
        if (record != null && event.getJobId() != null && !record.jobIds.contains(event.getJobId())) {
            record.jobIds.add(event.getJobId());
            save(event.getProcessId(), record);
        }
    }

    @Override
    public void processFlowStateChanged(ProcessFlowEvent event) {
        Record record = processFlows.get(event.getProcessId());
        if (record != null) {
            // Accepts any state the event carries; cleanup later treats only ready and running as
            // unfinished.
            record.state = event.getState();
            save(event.getProcessId(), record);
        }
    }

    @Override
    public void cleanupProcessFlows(String agentRuntimeId) {
        processFlows.forEach((id, record) -> {
            // Only the agent's ready and running flows become failed; unlike cleanupJobs, nothing
            // is returned and the agent is compared as a plain string.
            if (record.agentRuntimeId.equals(agentRuntimeId) && ("ready".equals(record.state) || "running".equals(record.state))) {
                record.state = "failed";
                save(id, record);
            }
        });
    }

    /** The ids of the jobs the process flow's activities ran, in the order they started. */
    public List<String> getJobIds(String processId) {
        Record record = processFlows.get(processId);
        // Returns a copy, so callers cannot change the record; an unknown id gives an empty list
        // rather than null.
        return record != null ? new ArrayList<>(record.jobIds) : new ArrayList<>();
    }

    private void save(String processId, Record record) {
        // Job ids [j1, j2] are saved as j1,j2, and an empty list is saved as an empty string; an
        // id containing a comma would be read back as several ids.
        records.save(processId, "name", record.name, "agent", record.agentRuntimeId, "state", record.state,
                "jobs", String.join(",", record.jobIds));
    }

    private static class Record {
        private final String name;
        private final String agentRuntimeId;
        /**
         * CopyOnWriteArrayList lets save and getJobIds iterate over a snapshot while an event
         * appends, without a ConcurrentModificationException.
         */
        private final List<String> jobIds = new CopyOnWriteArrayList<>();
        private volatile String state = "ready";

        Record(String name, String agentRuntimeId) {
            this.name = name;
            this.agentRuntimeId = agentRuntimeId;
        }
    }
}
