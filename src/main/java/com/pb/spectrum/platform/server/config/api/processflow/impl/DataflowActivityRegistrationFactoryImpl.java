/*
 * Turns a dataflow version into an activity registration whose name is the dataflow's name and
 * whose type is the name of the Dataflow entity type. The dataflow itself goes into the
 * registration.
 */
package com.pb.spectrum.platform.server.config.api.processflow.impl;

import com.pb.spectrum.platform.server.config.api.dataflow.DataflowVersionDefinition;
import com.pb.spectrum.platform.server.config.api.flow.EntityType;
import com.pb.spectrum.platform.server.config.api.processflow.ActivityRegistration;
import com.pb.spectrum.platform.server.config.api.processflow.DataflowActivityRegistrationFactory;

/** A dataflow becomes the activity of type Dataflow and of the dataflow's name. */
public class DataflowActivityRegistrationFactoryImpl implements DataflowActivityRegistrationFactory {
    @Override
    public ActivityRegistration createRegistration(DataflowVersionDefinition dataflow) {
        // Enum name() gives the constant's name, so a dataflow named "Geocode" yields metadata
        // ("Geocode", "Dataflow"); a null dataflow fails at getName.
        return new ActivityRegistrationImpl(new ActivityMetadataImpl(dataflow.getName(), EntityType.Dataflow.name()), dataflow);
    }
}
