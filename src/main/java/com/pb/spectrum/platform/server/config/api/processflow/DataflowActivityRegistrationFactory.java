package com.pb.spectrum.platform.server.config.api.processflow;

import com.pb.spectrum.platform.server.config.api.dataflow.DataflowVersionDefinition;

/** Makes the activity registration that runs a dataflow in a process flow. */
public interface DataflowActivityRegistrationFactory {

    ActivityRegistration createRegistration(DataflowVersionDefinition dataflow);
}
