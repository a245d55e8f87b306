/*
 * Schedules tasks on a four-thread scheduled executor. start reads every task from the provider
 * and passes each one to schedule. schedule turns the task's start and repeat into a first delay
 * and a period, then hands the job factory's job to the executor. stop shuts the executor down.
 * The provider and the job factory must be set before start.
 */
package com.pb.spectrum.platform.server.common.scheduling.task.impl;

import com.g1.cdq.util.ConcurrentUtil;
import com.g1.cdq.util.NamedThreadFactory;
import com.pb.spectrum.platform.server.common.scheduling.GeneralTask;
import com.pb.spectrum.platform.server.common.scheduling.task.GeneralTaskRunner.JobFactory;
import com.pb.spectrum.platform.server.common.scheduling.task.GeneralTaskRunner.SchedulerManager;
import com.pb.spectrum.platform.server.common.scheduling.task.GeneralTaskRunner.TaskProvider;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Schedules the provider's tasks at start: each runs at its start (now when it has none) and then every repeat;
 * a task whose start has passed runs at its next repeat, or not at all when it has none.
 */
public class SchedulerManagerImpl implements SchedulerManager {
    private static final Logger logger = LoggerFactory.getLogger(SchedulerManagerImpl.class);

    /**
     * Four threads bound how many task runs go at once.
     */
    private final ScheduledExecutorService executor = Executors.newScheduledThreadPool(4, new NamedThreadFactory("Task"));
    private TaskProvider taskProvider;
    private JobFactory jobFactory;

    public void setTaskProvider(TaskProvider taskProvider) {
        this.taskProvider = taskProvider;
    }

    public void setJobFactory(JobFactory jobFactory) {
        this.jobFactory = jobFactory;
    }

    public void start() {
        taskProvider.getTasks().forEach(this::schedule);
    }

    public void stop() {
        ConcurrentUtil.shutdown(executor);
    }

    @Override
    public void schedule(GeneralTask task) {
        long now = System.currentTimeMillis();
        // A task with no start is due now, which gives a first delay of 0.
        long start = task.getStart() != null ? task.getStart().getTime() : now;
        long repeat = TimeUnit.SECONDS.toMillis(task.getRepeatSeconds());
        // For a passed start, a task with a repeat moves to its next repeat time after now, and a
        // task without one is dropped.
        if (start < now) {
            if (repeat <= 0) {
                logger.info("Task {} is not scheduled: its time has passed", task.getName());
                return;
            }
            // Example: a start 1000 ms before now with a 300 ms repeat gives (1000 / 300 + 1) *
            // 300 = 1200, so the first run is 200 ms from now, still on the task's own grid.
            start += ((now - start) / repeat + 1) * repeat;
        }
        Runnable job = jobFactory.createJob(task);
        if (repeat > 0) {
            // At fixed rate, each run is planned one period after the previous planned time, not
            // after the previous run ends.
            executor.scheduleAtFixedRate(job, start - now, repeat, TimeUnit.MILLISECONDS);
        } else {
            executor.schedule(job, start - now, TimeUnit.MILLISECONDS);
        }
        logger.info("Task {} scheduled", task.getName());
    }
}
