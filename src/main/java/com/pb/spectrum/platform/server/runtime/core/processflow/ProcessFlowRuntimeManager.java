/*
 * Registry of process-flow activities keyed by name and type, alongside the runtime provider it
 * extends.
 */
package com.pb.spectrum.platform.server.runtime.core.processflow;

import com.pb.spectrum.platform.server.config.api.processflow.ActivityMetadata;
import com.pb.spectrum.platform.server.config.api.processflow.ActivityRegistration;
import com.pb.spectrum.platform.server.runtime.api.processflow.ProcessFlowRuntimeProvider;

public interface ProcessFlowRuntimeManager extends ProcessFlowRuntimeProvider {
    /** Refuses an activity of the same name and type that is already registered. */
    void register(ActivityRegistration activityRegistration, boolean isUpdate);

    void unregister(String activityName, String activityType);

    ActivityMetadata getActivity(String name, String type);

    /**
     * ProcessFlowImpl runs an activity from this registration; when none is found, only an
     * activity of type Dataflow can still run, as a job by its name.
     */
    ActivityRegistration getRegistration(String name, String type);

    void cleanup();
}
