/*
 * Looks up the stage stream locations of a job by its name.
 */
package com.pb.spectrum.platform.server.runtime.api.job;

import java.util.List;

public interface JobRuntimeProvider {
    List<StageStreamLocation> getJobStreams(String jobName);
}
