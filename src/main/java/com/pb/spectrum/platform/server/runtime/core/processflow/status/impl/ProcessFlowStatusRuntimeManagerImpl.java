package com.pb.spectrum.platform.server.runtime.core.processflow.status.impl;

import com.pb.spectrum.platform.server.runtime.api.processflow.event.ProcessFlowListener;
import com.pb.spectrum.platform.server.runtime.core.processflow.status.ProcessFlowStatusRuntimeManager;
import com.pb.spectrum.platform.server.runtime.executors.api.job.FileResource;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The state and client files of each process flow, told to the listeners. */
public class ProcessFlowStatusRuntimeManagerImpl implements ProcessFlowStatusRuntimeManager {

    private final List<ProcessFlowListener> listeners = new CopyOnWriteArrayList<>();

    @Override
    public void addProcessFlowListener(ProcessFlowListener listener) {
        listeners.add(listener);
    }

    @Override
    public Collection<FileResource> getClientFiles(String processId) {
        throw new UnsupportedOperationException("Not yet: Process flows: submit, wait, stop, activity registry, status, notifications and the scheduled runner");
    }

    @Override
    public String getState(String processId) {
        throw new UnsupportedOperationException("Not yet: Process flows: submit, wait, stop, activity registry, status, notifications and the scheduled runner");
    }
}
