package com.pb.spectrum.platform.server.runtime.core.dataflow.remote.executor.impl;

import com.g1.dcg.stage.DataMap;
import com.g1.dcg.stage.Stage;
import com.g1.dcg.stage.StageContext;
import com.g1.dcg.stage.StageException;
import com.g1.dcg.stage.metadata.StageInterface;
import com.pb.spectrum.platform.server.common.deploy.car.stage.StageMetadata;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowStageDefinition;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowVersionDefinition;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowVersionDefinition.Channel;
import com.pb.spectrum.platform.server.config.api.dataflow.remote.RemoteStageException;
import com.pb.spectrum.platform.server.config.api.dataflow.remote.RemoteStageStartRequest;
import com.pb.spectrum.platform.server.config.api.stage.StageRegistration;
import com.pb.spectrum.platform.server.runtime.api.stage.StageRuntimeException;
import com.pb.spectrum.platform.server.runtime.core.dataflow.DataflowRuntimeManager;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.ServerStageContext;
import com.pb.spectrum.platform.server.runtime.core.dataflow.remote.DataMapMessage;
import com.pb.spectrum.platform.server.runtime.core.dataflow.remote.RemoteStageMessageSender;
import com.pb.spectrum.platform.server.runtime.core.deploy.car.stage.AnnotatedStageRegistrationConfiguration;
import com.pb.spectrum.platform.server.runtime.core.license.RunMode;
import com.pb.spectrum.platform.server.runtime.core.stage.StageRuntimeManager;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Builds the dataflow that runs a stage started by another server: an input stage that reads the request stream,
 * the named stage, and one output stage per output port that sends its rows back. The input and output stages are
 * registered here, hidden from the palette, when the builder starts.
 * <p>
 * The request is one stream (the runner opens one), so the stage takes at most one input port; a stage with more
 * input ports is refused. The port counts are those of the stage's interface.
 */
public class RemoteStageProcessBuilderImpl implements RemoteStageProcessBuilder {

    static final String INPUT = "remoteStageInput";
    static final String OUTPUT = "remoteStageOutput";

    private DataflowRuntimeManager dataflowRuntimeManager;
    private StageRuntimeManager stageRuntimeManager;

    public void setDataflowRuntimeManager(DataflowRuntimeManager dataflowRuntimeManager) {
        this.dataflowRuntimeManager = dataflowRuntimeManager;
    }

    public void setStageRuntimeManager(StageRuntimeManager stageRuntimeManager) {
        this.stageRuntimeManager = stageRuntimeManager;
    }

    public void start() throws StageRuntimeException {
        register(INPUT, new InputStage());
        register(OUTPUT, new OutputStage());
    }

    @Override
    public RemoteStageProcess createProcess(RemoteStageStartRequest request, RemoteStageMessageSender sender) {
        try {
            StageRegistration registration = stageRuntimeManager.getRegisteredStage(request.getStageName(), null);
            if (registration == null || registration.getConfiguration() == null) {
                throw new RemoteStageException("Stage " + request.getStageName() + " is not registered on this server");
            }
            StageInterface ports = registration.getMetadata().getStageInterface();
            int inputs = ports == null ? 1 : ports.getInputPorts().size();
            int outputs = ports == null ? 1 : ports.getOutputPorts().size();
            if (inputs > 1) {
                throw new RemoteStageException("Stage " + request.getStageName() + " has " + inputs
                        + " input ports; a stage run for another server takes at most one");
            }
            String label = request.getStageLabel();
            DataflowVersionDefinition flow = new DataflowVersionDefinition();
            flow.setName(label);
            flow.getStages().add(new DataflowStageDefinition(request.getStageName(), label, request.getSettings()));
            RemoteStageProcessImpl process = new RemoteStageProcessImpl(sender, request.getActiveReportingTables());
            for (int port = 0; port < inputs; port++) {
                flow.getStages().add(new DataflowStageDefinition(INPUT, INPUT + "." + port, null));
                flow.getChannels().add(new Channel(INPUT + "." + port, 0, label, port));
                process.getInputs().add(new RemoteStageInputImpl());
            }
            for (int port = 0; port < outputs; port++) {
                flow.getStages().add(new DataflowStageDefinition(OUTPUT, OUTPUT + "." + port, null));
                flow.getChannels().add(new Channel(label, port, OUTPUT + "." + port, 0));
            }
            Map<String, String> contextValues = new HashMap<>();
            contextValues.put("JobID", request.getFlowId());
            contextValues.put("CurrentUser", request.getUsername());
            Map<String, String> options = request.getOptions() != null ? request.getOptions() : new HashMap<>();
            process.setDataflow(dataflowRuntimeManager.createProcess(request.getRequestId(), flow, options, contextValues,
                    RunMode.valueOf(request.getRunMode()), Collections.singletonList(process)));
            return process;
        } catch (Exception e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    private void register(String name, Stage stage) throws StageRuntimeException {
        StageMetadata metadata = new StageMetadata();
        metadata.setName(name);
        metadata.setPaletteItem(false);
        // listed to the servers that register this one as well; an interface lets theirs match
        metadata.setStageInterface(new StageInterface());
        stageRuntimeManager.register(new StageRegistration(metadata, new AnnotatedStageRegistrationConfiguration(stage, null)), false);
    }

    private static int port(StageContext context) {
        String label = ((ServerStageContext) context).getStageId();
        return Integer.parseInt(label.substring(label.lastIndexOf('.') + 1));
    }

    /** Passes the data maps of the request stream to the stage. */
    static class InputStage implements Stage {
        @Override
        public void execute(StageContext context) throws StageException {
            RemoteStageProcessImpl process = (RemoteStageProcessImpl) context.getInterface(RemoteStageProcessImpl.class);
            RemoteStageInputImpl input = (RemoteStageInputImpl) process.getInputs().get(port(context));
            for (DataMap dataMap = input.read(); dataMap != null; dataMap = input.read()) {
                context.getOutputPort(0).write(dataMap);
            }
        }
    }

    /** Sends the rows of one output port of the stage back on the response stream. */
    static class OutputStage implements Stage {
        @Override
        public void execute(StageContext context) throws StageException {
            RemoteStageProcessImpl process = (RemoteStageProcessImpl) context.getInterface(RemoteStageProcessImpl.class);
            int port = port(context);
            for (DataMap dataMap = context.getInputPort(0).read(); dataMap != null; dataMap = context.getInputPort(0).read()) {
                process.getSender().send(new DataMapMessage(port, dataMap));
            }
        }
    }
}
