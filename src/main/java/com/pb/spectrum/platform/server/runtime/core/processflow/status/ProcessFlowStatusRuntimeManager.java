package com.pb.spectrum.platform.server.runtime.core.processflow.status;

import com.pb.spectrum.platform.server.runtime.api.processflow.event.ProcessFlowListener;
import com.pb.spectrum.platform.server.runtime.executors.api.job.FileResource;

import java.util.Collection;

/**
 * The state and client files of each process flow. The running flows tell it their events (as a listener);
 * its listeners hear of every process-flow and activity event.
 */
public interface ProcessFlowStatusRuntimeManager extends ProcessFlowListener {
    void addProcessFlowListener(ProcessFlowListener listener);

    /** Files of the process's jobs that a client reads or writes. */
    void addClientFiles(String processId, Collection<FileResource> files);

    Collection<FileResource> getClientFiles(String processId);

    String getState(String processId);
}
