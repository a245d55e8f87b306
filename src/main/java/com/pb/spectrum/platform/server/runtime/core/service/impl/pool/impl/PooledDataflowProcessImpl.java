/*
 * Runs one service's dataflow on a list of rows. execute stores the rows and an empty answer list
 * in fields, then runs the DataflowProcess cached for the run mode, and returns whatever the
 * output stage collected. The object passes itself as the only decorator of each process it
 * creates, so InputStage and OutputStage can find it through the stage context's getInterface and
 * read input or fill output. Because input and output are per-call fields, one instance must not
 * run two requests at once.
 */
package com.pb.spectrum.platform.server.runtime.core.service.impl.pool.impl;

import com.g1.dcg.stage.DataMap;
import com.g1.dcg.stage.InputPort;
import com.g1.dcg.stage.OutputPort;
import com.g1.dcg.stage.Stage;
import com.g1.dcg.stage.StageContext;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowStageDefinition;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowVersionDefinition;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowVersionDefinition.Channel;
import com.pb.spectrum.platform.server.config.api.stage.DataflowStageRegistrationConfiguration;
import com.pb.spectrum.platform.server.config.api.stage.StageRegistration;
import com.pb.spectrum.platform.server.runtime.core.dataflow.DataflowRuntimeManager;
import com.pb.spectrum.platform.server.runtime.core.dataflow.DataflowRuntimeManager.DataflowDecorator;
import com.pb.spectrum.platform.server.runtime.core.dataflow.DataflowRuntimeManager.DataflowProcess;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.ServerStageContext;
import com.pb.spectrum.platform.server.runtime.core.license.RunMode;
import com.pb.spectrum.platform.server.runtime.core.service.ServiceNotFoundException;
import com.pb.spectrum.platform.server.runtime.core.service.impl.pool.PooledDataflowProcess;
import com.pb.spectrum.platform.server.runtime.core.stage.StageRuntimeManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A service's dataflow: the service stage between the input and output stages (or the dataflow a dataflow service
 * stands for, which holds those stages itself), built once per run mode and run on each request's rows.
 */
public class PooledDataflowProcessImpl implements PooledDataflowProcess, DataflowDecorator {

    /** The stages that hand a request's rows to a service dataflow and take its answer. */
    public static final String INPUT_STAGE = "ServiceInput";
    /**
     * OutputStage is registered under this name by ServiceDataflowPoolManagerImpl.start, so the
     * wrapper flow's output stage entry resolves to it; INPUT_STAGE is used the same way.
     */
    public static final String OUTPUT_STAGE = "ServiceOutput";

    private final String serviceName;
    private final StageRuntimeManager stageRuntimeManager;
    private final DataflowRuntimeManager dataflowRuntimeManager;
    /**
     * One built process per run mode, filled lazily by execute; this class never removes an entry.
     */
    private final Map<RunMode, DataflowProcess> processes = new EnumMap<>(RunMode.class);
    /**
     * Cleared and refilled on every execute rather than replaced, so the map given to
     * createProcess for a cached process is the same instance that holds the current request's
     * options.
     */
    private final Map<String, String> options = new HashMap<>();
    /**
     * Also reused in place: "account.id" is overwritten with each call's account.
     */
    private final Map<String, String> contextValues = new HashMap<>();
    /**
     * input and output are set only while execute runs the process, and are cleared in its finally
     * block; the stages reach them through of(context).
     */
    private List<DataMap> input;
    private List<DataMap> output;

    PooledDataflowProcessImpl(String serviceName, StageRuntimeManager stageRuntimeManager,
            DataflowRuntimeManager dataflowRuntimeManager) {
        this.serviceName = serviceName;
        this.stageRuntimeManager = stageRuntimeManager;
        this.dataflowRuntimeManager = dataflowRuntimeManager;
    }

    @Override
    public List<DataMap> execute(String account, RunMode runMode, List<DataMap> rows, Map<String, String> options,
            boolean remote) throws Exception {
        // Cleared first so the previous request's options don't carry over; a null options map
        // leaves this map empty.
        this.options.clear();
        if (options != null) {
            this.options.putAll(options);
        }
        contextValues.put("account.id", account);
        DataflowProcess process = processes.get(runMode);
        // Only the first call for a run mode builds a process, named service name, a dot, then the
        // run mode. If definition() throws ServiceNotFoundException here, nothing is cached and
        // the next call tries again.
        if (process == null) {
            // Passing this as the sole decorator is what lets getInterface hand this instance to
            // the input and output stages.
            process = dataflowRuntimeManager.createProcess(serviceName + "." + runMode, definition(), this.options,
                    contextValues, runMode, Collections.singletonList(this));
            processes.put(runMode, process);
        }
        input = rows;
        // A new answer list on every call, because the returned list belongs to the caller
        // afterwards and a later request must not add to it.
        output = new ArrayList<>();
        try {
            process.run();
            return output;
        } finally {
            // Clearing in finally drops the request's rows even when run throws, so an idle
            // instance keeps no reference to them.
            input = null;
            output = null;
        }
    }

    @Override
    public Object getInterface(Class<?> type, ServerStageContext stage) {
        // Answers only a lookup for this exact class; any other type gets null.
        return type == PooledDataflowProcessImpl.class ? this : null;
    }

    private DataflowVersionDefinition definition() {
        // The service's own registration decides the flow. A dataflow-backed service supplies its
        // complete flow; any other service is wrapped in a three-stage flow.
        StageRegistration registration = stageRuntimeManager.getRegisteredStage(serviceName);
        if (registration == null) {
            throw new ServiceNotFoundException("No service found with name: " + serviceName);
        }
        if (registration.getConfiguration() instanceof DataflowStageRegistrationConfiguration) {
            return ((DataflowStageRegistrationConfiguration) registration.getConfiguration()).getDataflow();
        }
        // Wrapper flow with ids input, service and output, linked port 0 to port 0: ServiceInput
        // to the service stage, then the service stage to ServiceOutput.
        DataflowVersionDefinition flow = new DataflowVersionDefinition();
        flow.setName(serviceName);
        flow.getStages().add(new DataflowStageDefinition(INPUT_STAGE, "input", null));
        flow.getStages().add(new DataflowStageDefinition(serviceName, "service", null));
        flow.getStages().add(new DataflowStageDefinition(OUTPUT_STAGE, "output", null));
        flow.getChannels().add(new Channel("input", 0, "service", 0));
        flow.getChannels().add(new Channel("service", 0, "output", 0));
        return flow;
    }

    private static PooledDataflowProcessImpl of(StageContext context) {
        // Finds the instance that decorated the running process through the context's getInterface
        // lookup.
        return (PooledDataflowProcessImpl) context.getInterface(PooledDataflowProcessImpl.class);
    }

    /** Writes the request's rows. */
    static class InputStage implements Stage {
        @Override
        public void execute(StageContext context) {
            // Port 0 is the single output port ServiceInput is registered with.
            OutputPort port = context.getOutputPort(0);
            // Writes the request's rows in list order; an empty list writes nothing.
            for (DataMap row : of(context).input) {
                port.write(row);
            }
        }
    }

    /** Keeps the rows that reach it as the answer. */
    static class OutputStage implements Stage {
        @Override
        public void execute(StageContext context) {
            // Port 0 is the single input port ServiceOutput is registered with.
            InputPort port = context.getInputPort(0);
            List<DataMap> rows = of(context).output;
            // A null read ends the loop; every row read before it is added to this call's answer
            // list.
            for (DataMap row = port.read(); row != null; row = port.read()) {
                rows.add(row);
            }
        }
    }
}
