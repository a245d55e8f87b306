/*
 * Checks that every stream-location override in a JobTask's options points at a URL beginning with
 * esfile, file or webhdfs, and records a Stage error for each stage that does not. A task without
 * job options passes with empty results.
 */
package com.pb.spectrum.platform.server.runtime.core.task.job.validation;

import com.pb.spectrum.platform.server.common.validation.ValidationErrorType;
import com.pb.spectrum.platform.server.common.validation.ValidationResults;
import com.pb.spectrum.platform.server.common.validation.ValidationRule;
import com.pb.spectrum.platform.server.runtime.core.task.job.JobTask;
import com.pb.spectrum.platform.server.runtime.executors.api.job.JobOptions;
import com.pb.spectrum.platform.server.runtime.executors.api.job.StreamLocation;

import java.util.Set;

/**
 * Validation rule that ensures that all of the urls in the job's stream overrides are file, esfile or webhdfs protocols.
 */
public class NotFileProtocolRule implements ValidationRule {

    public static final String WEBHDFS_PROTOCOL = "webhdfs";


    @Override
    public ValidationResults validate(Object object) {
        assert (object instanceof JobTask);
        ValidationResults results = new ValidationResults();

        JobTask jobTask = (JobTask) object;
        JobOptions jobOptions = jobTask.getJobOptions();
        if (jobOptions == null) {
            return results;
        }

        Set<String> stages = jobOptions.getLocationNames();
        for (String stage : stages) {
            StreamLocation location = jobOptions.getLocation(stage);
            String url = location == null ? null : location.getUrl();
            if (url != null) {
                url = url.trim().toLowerCase();
            }

            if (url == null || (!url.startsWith("esfile") && !url.startsWith("file") && !url.startsWith(WEBHDFS_PROTOCOL))) {
                results.addError(ValidationErrorType.Stage, stage, "Invalid file protocol specified for stage '" + stage + "'.");
            }
        }

        return results;
    }
}
