/*
 * Drives one job. run executes the dataflow on the calling thread and announces RUNNING, then
 * REPORTING after a clean run, then one end state: SUCCEEDED, FAILED or CANCELLED. pause and
 * resume add PAUSED and RUNNING in between. Each change goes first to the matching listeners, then
 * to every decorator in list order. cancel may run on another thread and steers the end state
 * through a volatile comment. The ended flag, set under the object lock, silences pause and resume
 * once the end is announced.
 */
package com.pb.spectrum.platform.server.runtime.core.job.impl;

import com.pb.spectrum.platform.server.common.eventing.Event;
import com.pb.spectrum.platform.server.common.eventing.EventListener;
import com.pb.spectrum.platform.server.runtime.api.job.JobProcessState;
import com.pb.spectrum.platform.server.runtime.core.dataflow.DataflowRuntimeManager.DataflowDecorator;
import com.pb.spectrum.platform.server.runtime.core.dataflow.DataflowRuntimeManager.DataflowProcess;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.AbortedException;
import com.pb.spectrum.platform.server.runtime.core.job.JobProcess;
import com.pb.spectrum.platform.server.runtime.core.job.event.JobStateChangeEvent;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Runs a job's dataflow process and tells its listeners, then its decorators, of each state it enters. */
class JobProcessImpl implements JobProcess {
    private static final Logger logger = LoggerFactory.getLogger(JobProcessImpl.class);

    private final String jobId;
    private final String jobName;
    private final DataflowProcess process;
    private final List<DataflowDecorator> decorators;
    /**
     * Maps each listener to the event type it wants; registering the same listener again replaces
     * its type.
     */
    private final Map<EventListener<?>, Class<? extends Event>> listeners = new ConcurrentHashMap<>();
    /**
     * Null means not cancelled. cancel stores "" for a null comment, so the flag still reads as
     * set.
     */
    private volatile String cancelComment;
    private volatile boolean ended;

    JobProcessImpl(String jobId, String jobName, DataflowProcess process, List<DataflowDecorator> decorators) {
        this.jobId = jobId;
        this.jobName = jobName;
        this.process = process;
        this.decorators = decorators;
    }

    @Override
    public void run() {
        JobProcessState end = JobProcessState.SUCCEEDED;
        String comment = null;
        changeState(JobProcessState.RUNNING, null);
        try {
            // A job cancelled before it starts skips the dataflow, yet still passes through
            // RUNNING on its way to CANCELLED.
            if (cancelComment == null) {
                process.run();
                // the job's reports are made while it is reporting
                changeState(JobProcessState.REPORTING, null);
            }
        } catch (AbortedException e) {
            // An abort ends the job as FAILED with the comment "Aborted", unless a cancel
            // overrides it below.
            end = JobProcessState.FAILED;
            comment = "Aborted";
        } catch (Exception e) {
            logger.error("Job {} failed", jobId, e);
            end = JobProcessState.FAILED;
            comment = e.getMessage();
        }
        // A cancel wins over every other outcome. Example: after cancel("user stop"), even a run
        // ended by an AbortedException ends CANCELLED with the comment "user stop".
        if (cancelComment != null) {
            end = JobProcessState.CANCELLED;
            comment = cancelComment;
        }
        // Setting ended and announcing the end under the same lock as pause and resume has two
        // effects. Neither can announce PAUSED or RUNNING after the end, and a pause already in
        // progress finishes before the end goes out.
        synchronized (this) {
            ended = true;
            changeState(end, comment);
        }
    }

    @Override
    public String getJobId() {
        return jobId;
    }

    @Override
    public String getJobName() {
        return jobName;
    }

    @Override
    public DataflowProcess getProcess() {
        return process;
    }

    @Override
    public void registerListener(EventListener listener, Class<? extends Event> eventType) {
        listeners.put(listener, eventType);
    }

    @Override
    public synchronized void pause() {
        if (ended) {
            return;
        }
        process.pause();
        changeState(JobProcessState.PAUSED, null);
    }

    @Override
    public synchronized void resume() {
        if (ended) {
            return;
        }
        process.resume();
        changeState(JobProcessState.RUNNING, null);
    }

    @Override
    public void cancel(String comment) {
        // The abort itself gets the caller's comment exactly as given, even when it is null.
        cancelComment = comment != null ? comment : "";
        process.abort(comment);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private void changeState(JobProcessState state, String comment) {
        JobStateChangeEvent event = new JobStateChangeEvent(this, state);
        for (Map.Entry<EventListener<?>, Class<? extends Event>> listener : listeners.entrySet()) {
            // isInstance means a listener registered for Event, or for any supertype of
            // JobStateChangeEvent, also receives the event.
            if (listener.getValue().isInstance(event)) {
                ((EventListener) listener.getKey()).handleEvent(event);
            }
        }
        for (DataflowDecorator decorator : decorators) {
            // A failing decorator is logged and skipped, so the remaining decorators still hear of
            // the state.
            try {
                decorator.stateChanged(process, state, comment);
            } catch (RuntimeException e) {
                logger.error("Decorator of job {} failed on state {}", jobId, state, e);
            }
        }
    }
}
