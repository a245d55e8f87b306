/*
 * Turns a task into a Runnable for the scheduler. It picks the first configured runner whose type
 * equals the task's type. Each run of the returned job copies that runner with prototype, sets the
 * task and runs it, and logs any failure instead of rethrowing it.
 */
package com.pb.spectrum.platform.server.common.scheduling.task.impl;

import com.pb.spectrum.api.scheduling.ScheduleException;
import com.pb.spectrum.platform.server.common.scheduling.GeneralTask;
import com.pb.spectrum.platform.server.common.scheduling.task.GeneralTaskRunner;
import com.pb.spectrum.platform.server.common.scheduling.task.GeneralTaskRunner.JobFactory;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Runs each task on a fresh prototype of the runner of its type. */
public class JobFactoryImpl implements JobFactory {
    private static final Logger logger = LoggerFactory.getLogger(JobFactoryImpl.class);

    private List<GeneralTaskRunner> runners = new ArrayList<>();

    public void setRunners(List<GeneralTaskRunner> runners) {
        this.runners = runners;
    }

    @Override
    public Runnable createJob(GeneralTask task) {
        // The lookup happens once, when the job is made, so a task with no runner of its type
        // fails at scheduling with IllegalArgumentException, not at each run.
        GeneralTaskRunner runner = runners.stream().filter(r -> r.getType() == task.getType()).findFirst()
                .orElseThrow(() -> new IllegalArgumentException("No runner of type " + task.getType() + " for task " + task.getName()));
        return () -> {
            try {
                // A fresh prototype per run keeps one run's task and exceptions apart from the
                // next run's.
                GeneralTaskRunner run = runner.prototype();
                run.setTask(task);
                run.runTask();
            } catch (ScheduleException | RuntimeException e) {
                // Logging instead of rethrowing matters for repeated tasks, because a scheduled
                // executor cancels all later runs of a fixed-rate job once a run throws.
                logger.error("Task {} failed", task.getName(), e);
            }
        };
    }
}
