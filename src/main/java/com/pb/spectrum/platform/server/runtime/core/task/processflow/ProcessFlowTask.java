package com.pb.spectrum.platform.server.runtime.core.task.processflow;

import com.pb.spectrum.platform.server.common.scheduling.GeneralTask;

/** A scheduled task that runs a process flow. */
public class ProcessFlowTask implements GeneralTask {
    private final GeneralTask task;

    public ProcessFlowTask(GeneralTask task) {
        this.task = task;
    }

    @Override
    public String getName() {
        return task.getName();
    }

    public String getProcessFlowName() {
        throw new UnsupportedOperationException("Not yet: Process flows: submit, wait, stop, activity registry, status, notifications and the scheduled runner");
    }
}
