package com.pb.spectrum.platform.server.runtime.core.processflow.status;

import com.pb.spectrum.platform.server.runtime.api.processflow.event.ProcessFlowListener;
import com.pb.spectrum.platform.server.runtime.executors.api.job.FileResource;

import java.util.Collection;

/** The state and client files of each process flow; listeners hear of every process-flow and activity event. */
public interface ProcessFlowStatusRuntimeManager {
    void addProcessFlowListener(ProcessFlowListener listener);

    Collection<FileResource> getClientFiles(String processId);

    String getState(String processId);
}
