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

    public void setSchedulerManager(SchedulerManager schedulerManager) {
        this.schedulerManager = schedulerManager;
    }

    public void setTaskProvider(TaskProvider taskProvider) {
        this.taskProvider = taskProvider;
    }

    public void setJobFactory(JobFactory jobFactory) {
        this.jobFactory = jobFactory;
    }

    /** Schedules the runs of tasks; its members come with the scheduler. */
    public interface SchedulerManager {
    }

    /** Gives the configured tasks; its members come with the scheduler. */
    public interface TaskProvider {
    }

    /** Makes the scheduler's jobs that run a task; its members come with the scheduler. */
    public interface JobFactory {
    }
}
