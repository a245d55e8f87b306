/*
 * Checks a JobTask's stream-location overrides against the stages the runtime reports for that
 * job, and returns one Stage error for each override name that matches no stage. The runtime
 * provider is injected through the setter and must be set before validate runs. A task with no job
 * options gets empty results without the provider being consulted.
 */
package com.pb.spectrum.platform.server.runtime.core.task.job.validation;

import com.pb.spectrum.platform.server.common.validation.ValidationErrorType;
import com.pb.spectrum.platform.server.common.validation.ValidationResults;
import com.pb.spectrum.platform.server.common.validation.ValidationRule;
import com.pb.spectrum.platform.server.runtime.api.job.JobRuntimeProvider;
import com.pb.spectrum.platform.server.runtime.api.job.StageStreamLocation;
import com.pb.spectrum.platform.server.runtime.core.task.job.JobTask;
import com.pb.spectrum.platform.server.runtime.executors.api.job.JobOptions;

import java.util.List;
import java.util.Set;

/**
 * Validation rule that ensures that all of the stage names specified in the job's stream overrides exist in the job.
 */
public class NonExistentStageRule implements ValidationRule {

    /**
     * Source of the job's stream locations, looked up by job name on every validate call.
     */
    private JobRuntimeProvider jobRuntimeProvider;


    public void setJobRuntimeProvider(JobRuntimeProvider jobRuntimeProvider) {
        this.jobRuntimeProvider = jobRuntimeProvider;
    }


    @Override
    public ValidationResults validate(Object object) {
        // The assert only runs when assertions are enabled; otherwise a non-JobTask object fails
        // with a ClassCastException at the cast below.
        assert (object instanceof JobTask);
        ValidationResults results = new ValidationResults();

        JobTask jobTask = (JobTask) object;
        JobOptions jobOptions = jobTask.getJobOptions();
        if (jobOptions == null) {
            return results;
        }

        Set<String> stageLocationOverrides = jobOptions.getLocationNames(); // names of the overridden stages
        List<StageStreamLocation> validStageLocations = jobRuntimeProvider.getJobStreams(jobTask.getJobName());

        // Each override name is scanned linearly against the stage names, and an empty override
        // set produces no errors. For overrides {"Reader","Writer"} and streams whose only stage
        // is "Reader", only "Writer" gets an error.
        for (String stageOverride : stageLocationOverrides) {            
            boolean stageFound = false;
            for (StageStreamLocation validLocation : validStageLocations) {
                if (validLocation.getStageName().equals(stageOverride)) { // stage name is valid.
                    stageFound = true;
                    break;
                }
            }
            if (stageFound == false) {
                // The stage name doubles as the error key, so each bad override is reported
                // against its own name.
                results.addError(ValidationErrorType.Stage, stageOverride, "Invalid stage name specified - '" + stageOverride + "'.");
            }
        }

        return results;
    }
}
