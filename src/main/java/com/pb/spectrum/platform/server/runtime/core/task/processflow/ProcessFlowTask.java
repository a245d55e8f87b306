/*
 * Wraps a GeneralTask and forwards every GeneralTask method to it, adding getProcessFlowName,
 * which returns the wrapped task's runnable name.
 */
package com.pb.spectrum.platform.server.runtime.core.task.processflow;

import com.pb.spectrum.platform.server.common.scheduling.GeneralTask;

import java.util.Date;

/** A scheduled task that runs a process flow: the task's runnable is the process flow's exposed name. */
public class ProcessFlowTask implements GeneralTask {
    private final GeneralTask task;

    public ProcessFlowTask(GeneralTask task) {
        this.task = task;
    }

    @Override
    public String getName() {
        return task.getName();
    }

    @Override
    public RunnableType getType() {
        return task.getType();
    }

    @Override
    public String getRunnableName() {
        return task.getRunnableName();
    }

    @Override
    public Date getStart() {
        return task.getStart();
    }

    @Override
    public long getRepeatSeconds() {
        return task.getRepeatSeconds();
    }

    public String getProcessFlowName() {
        // Returns the same value as getRunnableName; the task's type is not checked here.
        return task.getRunnableName();
    }
}
