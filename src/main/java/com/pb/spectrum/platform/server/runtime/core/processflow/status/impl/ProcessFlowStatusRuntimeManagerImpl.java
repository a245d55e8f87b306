/*
 * Keeps each process's last state and its client files in concurrent maps and relays events to its
 * listeners. A process-flow event records the state before any listener hears it, so a listener
 * that calls getState already sees the new state; activity events are only relayed. Listeners are
 * called in turn, and one that throws is logged without keeping the others from the event.
 */
package com.pb.spectrum.platform.server.runtime.core.processflow.status.impl;

import com.pb.spectrum.platform.server.runtime.api.processflow.event.ActivityEvent;
import com.pb.spectrum.platform.server.runtime.api.processflow.event.ProcessFlowEvent;
import com.pb.spectrum.platform.server.runtime.api.processflow.event.ProcessFlowListener;
import com.pb.spectrum.platform.server.runtime.core.processflow.status.ProcessFlowStatusRuntimeManager;
import com.pb.spectrum.platform.server.runtime.executors.api.job.FileResource;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** The state and client files of each process flow, in memory; every event is told to the listeners. */
public class ProcessFlowStatusRuntimeManagerImpl implements ProcessFlowStatusRuntimeManager {
    private static final Logger logger = LoggerFactory.getLogger(ProcessFlowStatusRuntimeManagerImpl.class);

    private final List<ProcessFlowListener> listeners = new CopyOnWriteArrayList<>();
    private final Map<String, String> states = new ConcurrentHashMap<>();
    private final Map<String, List<FileResource>> clientFiles = new ConcurrentHashMap<>();

    /** The listeners wired at start (the status persister). */
    public void setListeners(List<ProcessFlowListener> listeners) {
        // Adds to the listeners already present rather than replacing them.
        this.listeners.addAll(listeners);
    }

    @Override
    public void addProcessFlowListener(ProcessFlowListener listener) {
        listeners.add(listener);
    }

    @Override
    public void addClientFiles(String processId, Collection<FileResource> files) {
        if (files != null) {
            // A null collection adds nothing; the per-process list is copy-on-write so jobs can
            // add files while others read them.
            clientFiles.computeIfAbsent(processId, id -> new CopyOnWriteArrayList<>()).addAll(files);
        }
    }

    @Override
    public Collection<FileResource> getClientFiles(String processId) {
        // The view is of the live list, so files added later show through it; an unknown process
        // gives an empty list.
        return Collections.unmodifiableList(clientFiles.getOrDefault(processId, new ArrayList<>()));
    }

    @Override
    public String getState(String processId) {
        // Null for a process that has had no process-flow event yet.
        return states.get(processId);
    }

    @Override
    public void processFlowStateChanged(ProcessFlowEvent event) {
        // Only process-flow events change the state, e.g. running and then an end state such as
        // failed.
        states.put(event.getProcessId(), event.getState());
        for (ProcessFlowListener listener : listeners) {
            try {
                listener.processFlowStateChanged(event);
            } catch (RuntimeException e) {
                logger.error("Listener failed on {}", event, e);
            }
        }
    }

    @Override
    public void activityStateChanged(ActivityEvent event) {
        for (ProcessFlowListener listener : listeners) {
            try {
                listener.activityStateChanged(event);
            } catch (RuntimeException e) {
                logger.error("Listener failed on {}", event, e);
            }
        }
    }
}
