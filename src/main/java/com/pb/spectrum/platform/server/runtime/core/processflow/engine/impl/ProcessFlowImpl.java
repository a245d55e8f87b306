/*
 * Runs one process flow on the calling thread: run sorts the activities by their transitions,
 * submits each as a job, waits for it and reports running and end states to the status manager.
 * stop and abort may come from another thread; they set a stop reason and cancel the job in
 * progress, and the volatile fields carry that reason and the current job between threads. A job
 * that does not succeed ends the flow, and any stop reason makes the end state cancelled.
 */
package com.pb.spectrum.platform.server.runtime.core.processflow.engine.impl;

import com.g1.dcg.server.security.SecurityHelper;
import com.pb.spectrum.platform.server.config.api.flow.EntityType;
import com.pb.spectrum.platform.server.config.api.processflow.ActivityRegistration;
import com.pb.spectrum.platform.server.config.api.processflow.ProcessFlowVersionDefinition;
import com.pb.spectrum.platform.server.config.api.processflow.ProcessFlowVersionDefinition.Activity;
import com.pb.spectrum.platform.server.config.api.processflow.ProcessFlowVersionDefinition.Transition;
import com.pb.spectrum.platform.server.config.api.processflow.impl.ActivityRegistrationImpl;
import com.pb.spectrum.platform.server.runtime.api.processflow.ProcessFlowRuntimeException;
import com.pb.spectrum.platform.server.runtime.api.processflow.event.impl.ActivityEventImpl;
import com.pb.spectrum.platform.server.runtime.api.processflow.event.impl.ProcessFlowCompletedEventImpl;
import com.pb.spectrum.platform.server.runtime.api.processflow.event.impl.ProcessFlowEventImpl;
import com.pb.spectrum.platform.server.runtime.core.job.JobRuntimeManager;
import com.pb.spectrum.platform.server.runtime.core.processflow.ProcessFlowRuntimeManager;
import com.pb.spectrum.platform.server.runtime.core.processflow.engine.ProcessFlow;
import com.pb.spectrum.platform.server.runtime.core.processflow.status.ProcessFlowStatusRuntimeManager;
import com.pb.spectrum.platform.server.runtime.executors.api.job.JobSubmitInfo;
import com.pb.spectrum.platform.server.transaction.api.job.JobTransactionProvider;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stand-in process-flow engine (see README): runs the activities in the order the transitions give, each dataflow
 * activity as a job linked to this flow; a failed job ends the flow failed, stop or abort ends it cancelled.
 */
class ProcessFlowImpl implements ProcessFlow {
    private static final Logger logger = LoggerFactory.getLogger(ProcessFlowImpl.class);

    private final String processId;
    private final ProcessFlowVersionDefinition definition;
    private final String user;
    private final ProcessFlowStatusRuntimeManager status;
    private final JobRuntimeManager jobs;
    private final JobTransactionProvider jobTransactions;
    private final ProcessFlowRuntimeManager registry;
    /**
     * Set once stop or abort is called; checked before each activity and again at the end.
     */
    private volatile String stopReason;
    private volatile Activity currentActivity;
    private volatile String currentJobId;

    ProcessFlowImpl(String processId, ProcessFlowVersionDefinition definition, String user, ProcessFlowStatusRuntimeManager status,
            JobRuntimeManager jobs, JobTransactionProvider jobTransactions, ProcessFlowRuntimeManager registry) {
        this.processId = processId;
        this.definition = definition;
        this.user = user;
        this.status = status;
        this.jobs = jobs;
        this.jobTransactions = jobTransactions;
        this.registry = registry;
    }

    @Override
    public String getProcessId() {
        return processId;
    }

    @Override
    public void run() {
        // The jobs are submitted as this user; the login is cleared again before the end event is
        // sent.
        SecurityHelper.getInstance().setLoggedInUser(user);
        status.processFlowStateChanged(new ProcessFlowEventImpl(processId, "running"));
        String end = "succeeded";
        try {
            for (Activity activity : order()) {
                if (stopReason != null) {
                    break;
                }
                String jobStatus = runActivity(activity);
                // A job ending cancelled ends the flow cancelled; any other end but succeeded ends
                // it failed.
                if (!"succeeded".equals(jobStatus)) {
                    end = "cancelled".equals(jobStatus) ? "cancelled" : "failed";
                    break;
                }
            }
        } catch (Exception e) {
            // A failed lookup, a failed submit or a cycle lands here and ends the flow failed,
            // unless a stop reason turns it cancelled below.
            logger.error("Process flow {} [{}] failed", processId, definition.getName(), e);
            end = "failed";
        }
        // A stop overrides every other result, even when the last job succeeded after the stop
        // came.
        if (stopReason != null) {
            end = "cancelled";
        }
        SecurityHelper.getInstance().setLoggedInUser(null);
        status.processFlowStateChanged(new ProcessFlowCompletedEventImpl(processId, end));
    }

    @Override
    public void stop(String user) {
        // Stopping is an abort whose reason names the user.
        abort("Stopped by " + user);
    }

    @Override
    public void abort(String reason) {
        stopReason = reason;
        cancelCurrentJob();
    }

    /** Submits the activity's job, waits for it and gives the job's end status. */
    private String runActivity(Activity activity) throws Exception {
        ActivityRegistration registration = registry.getRegistration(activity.getName(), activity.getType());
        JobSubmitInfo info;
        // A registration carrying a dataflow runs that dataflow; an unregistered activity of type
        // Dataflow runs the dataflow of that name; anything else cannot run.
        if (registration instanceof ActivityRegistrationImpl && ((ActivityRegistrationImpl) registration).getDataflow() != null) {
            info = jobs.submitJobDataflow(((ActivityRegistrationImpl) registration).getDataflow(), null);
        } else if (registration == null && EntityType.Dataflow.name().equals(activity.getType())) {
            info = jobs.submitJob(activity.getName(), null);
        } else {
            throw new ProcessFlowRuntimeException("No runnable activity type=" + activity.getType() + " name=" + activity.getName());
        }
        String jobId = info.getJobId();
        jobs.setProcessFlow(jobId, processId);
        // The job's client files are kept under the process id, so getClientFiles for the process
        // sees them.
        status.addClientFiles(processId, info.getFileResources());
        // The activity is set before the job id, so cancelCurrentJob, which acts only once it
        // finds a job id, never sees the id without its activity.
        currentActivity = activity;
        currentJobId = jobId;
        status.activityStateChanged(new ActivityEventImpl(processId, activity.getLabel(), "running", jobId));
        // Each time waitForJob returns false the cancel is tried again; without a stop reason it
        // does nothing, so a normal run just keeps waiting.
        while (!jobs.waitForJob(jobId, 100, 1000)) {
            cancelCurrentJob();  // again while stopped: the job may not have been running at the first try
        }
        // Clearing the id before reading the end status keeps a later abort from cancelling a job
        // that has already ended.
        currentJobId = null;
        String jobStatus = jobTransactions.getJob(jobId).getStatus();
        status.activityStateChanged(new ActivityEventImpl(processId, activity.getLabel(), jobStatus, jobId));
        return jobStatus;
    }

    private void cancelCurrentJob() {
        String jobId = currentJobId;
        // Without a stop reason, or between jobs, nothing is cancelled; the stop check before the
        // next activity in run then ends the flow.
        if (stopReason != null && jobId != null) {
            jobs.cancelJob(jobId, currentActivity.getName(), stopReason);
        }
    }

    /** The activities, each after those its transitions come from. */
    private List<Activity> order() {
        // Repeatedly takes the first remaining activity that no transition from an unplaced
        // activity points to; e.g. listed C, B, A with A→B and B→C: C and B must wait, so A goes
        // first, then B, then C.
        List<Activity> left = new ArrayList<>(definition.getActivities());
        List<Activity> ordered = new ArrayList<>();
        Set<String> done = new HashSet<>();
        while (!left.isEmpty()) {
            // A cycle such as A→B with B→A, or a transition from a label that is no activity,
            // leaves nothing to pick while activities remain.
            Activity next = left.stream()
                    .filter(a -> definition.getTransitions().stream().noneMatch(
                            (Transition t) -> a.getLabel().equals(t.getTo()) && !done.contains(t.getFrom())))
                    .findFirst()
                    .orElseThrow(() -> new ProcessFlowRuntimeException("The transitions of process flow ["
                            + definition.getName() + "] make a cycle or name an unknown activity"));
            left.remove(next);
            ordered.add(next);
            done.add(next.getLabel());
        }
        return ordered;
    }
}
