/*
 * Contract for turning a dataflow definition into a runnable JobProcess. Decorators added
 * beforehand are handed on to the processes created. createProcess takes the job id and number,
 * the definition, the settings, the dataflow options and a progress monitor.
 */
package com.pb.spectrum.platform.server.runtime.core.job.impl;

import com.pb.spectrum.platform.server.config.api.dataflow.DataflowVersionDefinition;
import com.pb.spectrum.platform.server.runtime.core.dataflow.DataflowRuntimeManager.DataflowDecorator;
import com.pb.spectrum.platform.server.runtime.core.job.JobProcess;
import com.pb.spectrum.platform.server.runtime.core.job.impl.decorator.progress.JobProgressMonitor;

import java.util.Map;

/** Builds a job's process; decorators apply in the order added. */
public interface JobProcessBuilder {
    void addDecorator(DataflowDecorator decorator);

    JobProcess createProcess(String jobId, int jobNumber, DataflowVersionDefinition definition, Map<String, Object> settings,
            Map<String, String> dataflowOptions, JobProgressMonitor progressMonitor);
}
