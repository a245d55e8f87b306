/*
 * Runs a scheduled task as a process flow. The task handed to setTask is kept as, or wrapped into,
 * a ProcessFlowTask, and runTask submits the named process flow with default settings and then
 * waits on it through the runtime provider. Failures are not thrown from runTask but logged and
 * appended to the inherited exceptions list. prototype produces fresh runners that share the same
 * collaborators, and each needs its own setTask call before running.
 */
package com.pb.spectrum.platform.server.runtime.core.task.processflow;

import com.pb.spectrum.api.audit.log.Audit;
import com.pb.spectrum.api.audit.log.AuditLogger;
import com.pb.spectrum.api.scheduling.ScheduleException;
import com.pb.spectrum.platform.server.common.scheduling.GeneralTask;
import com.pb.spectrum.platform.server.common.scheduling.task.GeneralTaskRunner;
import com.pb.spectrum.platform.server.common.validation.ValidationException;
import com.pb.spectrum.platform.server.runtime.api.processflow.ProcessFlowRuntimeProvider;
import com.pb.spectrum.platform.server.runtime.executors.api.pflow.ProcessFlowSubmitInfo;
import com.pb.spectrum.platform.server.runtime.executors.api.pflow.ProcessflowSettings;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ProcessFlowRunner extends GeneralTaskRunner {
    private static final Log log = LogFactory.getLog(ProcessFlowRunner.class);
    private static final String OBJECT_TYPE = "Task";
    private ProcessFlowRuntimeProvider processFlowRuntimeProvider;
    /**
     * The task this runner executes; it is null until setTask is called.
     */
    private ProcessFlowTask processFlowTask;

    public void setProcessFlowRuntimeProvider(ProcessFlowRuntimeProvider processFlowRuntimeProvider) {
        this.processFlowRuntimeProvider = processFlowRuntimeProvider;
    }

    @Override
    public void setTask(GeneralTask task) throws ScheduleException {
        if (task instanceof ProcessFlowTask) {
            this.processFlowTask = (ProcessFlowTask) task;
        } else {
            // Any other GeneralTask is converted through the ProcessFlowTask constructor, so after
            // setTask, getTask returns a ProcessFlowTask.
            this.processFlowTask = new ProcessFlowTask(task);
        }
    }

    @Override
    public GeneralTask getTask() {
        return processFlowTask;
    }

    @Override
    public GeneralTask.RunnableType getType() {
        return GeneralTask.RunnableType.PROCESS;
    }

    public void runTask() {
        try {
            String schedulerName = processFlowTask.getName();
            // For a name like "Nightly|42", the part before the first pipe, "Nightly", is taken; a
            // null name falls back to the process flow name.
            if (schedulerName != null && schedulerName.split("\\|").length > 0) {
                schedulerName = schedulerName.split("\\|")[0];
            } else {
                schedulerName = processFlowTask.getProcessFlowName();
            }
            if (log.isDebugEnabled()) {
                log.debug("Running task " + processFlowTask.getName());
            }
            submitProcessFlow();
        } catch (Exception ex) {
            log.error("Error running process flow.", ex);
            exceptions.add(ex);
        }
    }

    @Audit(module = "Platform", level = AuditLogger.Level.INFO, event = "Execute", exceptionConvertsToError = true, objectId = "#name", objectType = OBJECT_TYPE)
    private void submitProcessFlow() throws ValidationException {
        String processFlowName = processFlowTask.getProcessFlowName();
        ProcessflowSettings settings = new ProcessflowSettings();
        // A new, unmodified ProcessflowSettings is passed, so the flow runs with whatever defaults
        // that class carries. The returned id is what the wait call needs.
        ProcessFlowSubmitInfo info = processFlowRuntimeProvider.submitProcessFlow(processFlowName, settings);
        String processFlowId = info.getPflowId();
        // The wait follows the submit on the same thread, so runTask returns only after
        // waitForProcessFlow returns.
        processFlowRuntimeProvider.waitForProcessFlow(processFlowId, 10000, 0);
    }

    @Override
    public GeneralTaskRunner prototype() {
        // Copies the injected collaborators but not the task, so setTask must be called on the
        // copy before runTask.
        ProcessFlowRunner runner = new ProcessFlowRunner();
        runner.setSchedulerManager(this.schedulerManager);
        runner.setTaskProvider(this.taskProvider);
        runner.setJobFactory(this.jobFactory);
        runner.setProcessFlowRuntimeProvider(processFlowRuntimeProvider);
        return runner;
    }
}
