/*
 * Immutable registration that joins an activity's metadata to the dataflow version that activity
 * runs. The dataflow factory builds one per dataflow, with metadata taken from that same dataflow.
 */
package com.pb.spectrum.platform.server.config.api.processflow.impl;

import com.pb.spectrum.platform.server.config.api.dataflow.DataflowVersionDefinition;
import com.pb.spectrum.platform.server.config.api.processflow.ActivityMetadata;
import com.pb.spectrum.platform.server.config.api.processflow.ActivityRegistration;

/** An activity registration; a dataflow activity holds the dataflow it runs. */
public class ActivityRegistrationImpl implements ActivityRegistration {
    private final ActivityMetadata metadata;
    private final DataflowVersionDefinition dataflow;

    public ActivityRegistrationImpl(ActivityMetadata metadata, DataflowVersionDefinition dataflow) {
        this.metadata = metadata;
        this.dataflow = dataflow;
    }

    @Override
    public ActivityMetadata getMetadata() {
        return metadata;
    }

    /**
     * Through the factory this is never null, since the factory reads the name from the same
     * dataflow before building the registration.
     */
    public DataflowVersionDefinition getDataflow() {
        return dataflow;
    }
}
