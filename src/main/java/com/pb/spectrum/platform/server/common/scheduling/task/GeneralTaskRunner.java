package com.pb.spectrum.platform.server.common.scheduling.task;

import com.pb.spectrum.api.scheduling.ScheduleException;
import com.pb.spectrum.platform.server.common.scheduling.GeneralTask;

import java.util.ArrayList;
import java.util.List;

/** Runs one scheduled task; the scheduler runs each task on a fresh {@link #prototype()}. */
public abstract class GeneralTaskRunner {

    /** What the run threw. */
    protected final List<Exception> exceptions = new ArrayList<>();
    protected SchedulerManager schedulerManager;
    protected TaskProvider taskProvider;
    protected JobFactory jobFactory;

    public abstract void setTask(GeneralTask task) throws ScheduleException;

    public abstract GeneralTask getTask();

    public abstract GeneralTask.RunnableType getType();

    public abstract GeneralTaskRunner prototype();

    /** Runs the task set, to its end. */
    public abstract void runTask();

    public void setSchedulerManager(SchedulerManager schedulerManager) {
        this.schedulerManager = schedulerManager;
    }

    public void setTaskProvider(TaskProvider taskProvider) {
        this.taskProvider = taskProvider;
    }

    public void setJobFactory(JobFactory jobFactory) {
        this.jobFactory = jobFactory;
    }

    /** Schedules the runs of the tasks. */
    public interface SchedulerManager {
        void schedule(GeneralTask task);
    }

    /** Gives the configured tasks. */
    public interface TaskProvider {
        List<GeneralTask> getTasks();
    }

    /** Makes what runs a task at its time: a fresh prototype of the runner of the task's type. */
    public interface JobFactory {
        Runnable createJob(GeneralTask task);
    }
}
