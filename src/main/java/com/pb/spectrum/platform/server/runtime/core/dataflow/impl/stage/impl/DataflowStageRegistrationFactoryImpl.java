/*
 * Wraps a dataflow version as a stage registration. Both the interface and the metadata take the
 * dataflow's name, the metadata is marked as a service, and the configuration carries the dataflow
 * itself. Each call builds new objects, so no two registrations share ports or schemas.
 */
package com.pb.spectrum.platform.server.runtime.core.dataflow.impl.stage.impl;

import com.g1.dcg.stage.metadata.Port;
import com.g1.dcg.stage.metadata.Schema;
import com.g1.dcg.stage.metadata.StageInterface;
import com.pb.spectrum.platform.server.common.deploy.car.stage.StageMetadata;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowVersionDefinition;
import com.pb.spectrum.platform.server.config.api.stage.DataflowStageRegistrationConfiguration;
import com.pb.spectrum.platform.server.config.api.stage.StageRegistration;
import com.pb.spectrum.platform.server.runtime.core.dataflow.impl.stage.DataflowStageRegistrationFactory;

/** A dataflow as a service stage of its name: one input and one output port, running the dataflow. */
public class DataflowStageRegistrationFactoryImpl implements DataflowStageRegistrationFactory {

    @Override
    public StageRegistration createStageRegistration(DataflowVersionDefinition dataflow) {
        StageInterface stageInterface = new StageInterface();
        stageInterface.setName(dataflow.getName());
        // Input and output get separate Port objects from port(), each with its own empty Schema.
        stageInterface.getInputPorts().add(port());
        stageInterface.getOutputPorts().add(port());
        StageMetadata metadata = new StageMetadata();
        metadata.setName(dataflow.getName());
        metadata.setService(true);
        metadata.setStageInterface(stageInterface);
        return new StageRegistration(metadata, new DataflowStageRegistrationConfiguration(dataflow));
    }

    private static Port port() {
        Port port = new Port();
        port.setSchema(new Schema());
        return port;
    }
}
