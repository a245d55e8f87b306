// Stand-in of the dataflow engine: the stages of a dataflow run one after another, in the order its channels
// give, on the caller's thread; the rows pass between them through in-memory ports.
package com.pb.spectrum.platform.server.runtime.core.dataflow.impl;

import com.g1.dcg.stage.Settings;
import com.g1.dcg.stage.ValidationException;
import com.g1.dcg.stage.ValidationResults;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowStageDefinition;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowVersionDefinition;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowVersionDefinition.Channel;
import com.pb.spectrum.platform.server.config.api.stage.StageRegistration;
import com.pb.spectrum.platform.server.runtime.api.microflow.MicroFlowException;
import com.pb.spectrum.platform.server.runtime.core.dataflow.DataflowRuntimeManager;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.SettingsFactory;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.StageConverter;
import com.pb.spectrum.platform.server.runtime.core.license.RunMode;
import com.pb.spectrum.platform.server.runtime.core.stage.StageProvider;
import com.pb.spectrum.platform.server.runtime.core.stage.StageRuntimeManager;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Builds a DataflowProcessImpl from a definition. Stages are ordered from the channels, and each
 * is resolved to a registration, converted when remote, and given settings before its context is
 * added. Lookup and ordering problems are gathered and thrown together as one ValidationException.
 */
public class DataflowRuntimeManagerImpl implements DataflowRuntimeManager {
    private StageRuntimeManager stageRuntimeManager;
    private SettingsFactory settingsFactory;
    private StageConverter stageConverter;

    public void setStageRuntimeManager(StageRuntimeManager stageRuntimeManager) {
        this.stageRuntimeManager = stageRuntimeManager;
    }

    public void setSettingsFactory(SettingsFactory settingsFactory) {
        this.settingsFactory = settingsFactory;
    }

    /** Converts the stages registered as remote (the remote stage converter). */
    public void setStageConverter(StageConverter stageConverter) {
        this.stageConverter = stageConverter;
    }

    @Override
    public DataflowProcess createProcess(String id, DataflowVersionDefinition definition, Map<String, String> options,
            Map<String, String> contextValues, RunMode runMode, List<? extends DataflowDecorator> decorators)
            throws ValidationException, MicroFlowException {
        ValidationResults errors = new ValidationResults();
        // Keyed by label in definition order, which runOrder uses as its tie-break; a repeated
        // label keeps the position of its first definition and the content of its last.
        Map<String, DataflowStageDefinition> stages = new LinkedHashMap<>();
        for (DataflowStageDefinition stage : definition.getStages()) {
            stages.put(stage.getLabel(), stage);
        }
        DataflowProcessImpl process = new DataflowProcessImpl(id, definition.getChannels());
        // Stages left out of the order by a cycle are never built; the cycle error is thrown
        // below.
        for (String label : runOrder(stages, definition.getChannels(), errors)) {
            DataflowStageDefinition stage = stages.get(label);
            // Each decorator receives the previous one's output, so list order matters.
            for (DataflowDecorator decorator : decorators) {
                stage = decorator.decorate(stage);
            }
            StageRegistration registration = stageRuntimeManager.getRegisteredStage(stage.getStageName(), stage.getServerId());
            // A missing stage is noted and skipped rather than thrown, so one exception lists
            // every missing stage.
            if (registration == null || !(registration.getConfiguration() instanceof StageProvider)) {
                errors.addError("Stage " + stage.getStageName() + " not found {" + label + "}");
                continue;
            }
            // Conversion happens only for remote registrations and only when a converter is set; a
            // null from the converter keeps the decorated definition.
            if (registration.getConfiguration().isRemote() && stageConverter != null) {
                DataflowStageDefinition converted = stageConverter.convert(registration, stage, options);
                stage = converted != null ? converted : stage;
            }
            // Unlike the errors gathered above, a settings failure throws its ValidationException
            // at once, and later stages are not checked.
            Settings settings = settingsFactory.getSettings(stage.getSettings(), registration);
            process.addStage(new DataflowProcessImpl.StageContextImpl(process, label, registration, settings,
                    options, contextValues, runMode, decorators));
        }
        if (errors.getErrors().length > 0) {
            throw new ValidationException(errors);
        }
        return process;
    }

    /** The labels, each after every stage that writes to it; definition order among the rest. */
    private static List<String> runOrder(Map<String, DataflowStageDefinition> stages, List<Channel> channels, ValidationResults errors) {
        // Counts, for each label, the incoming channels whose ends both name known stages; a label
        // absent from the map has no inputs and starts ready.
        Map<String, Integer> inputs = new HashMap<>();
        for (Channel channel : channels) {
            if (!stages.containsKey(channel.getFrom()) || !stages.containsKey(channel.getTo())) {
                errors.addError("Channel " + channel.getFrom() + " to " + channel.getTo() + " names an unknown stage");
            } else {
                inputs.merge(channel.getTo(), 1, Integer::sum);
            }
        }
        Deque<String> ready = new ArrayDeque<>();
        for (String label : stages.keySet()) {
            if (!inputs.containsKey(label)) {
                ready.add(label);
            }
        }
        List<String> order = new ArrayList<>();
        // Taking a ready label lowers the count of each stage it feeds, and a stage becomes ready
        // when its count reaches zero. Example: with channels A→C and B→C and definition order A,
        // B, C, C starts at 2, and the result is A, B, C.
        while (!ready.isEmpty()) {
            String label = ready.poll();
            order.add(label);
            for (Channel channel : channels) {
                // Parallel channels between the same pair are each counted once and each
                // decremented once, so they balance out.
                if (label.equals(channel.getFrom()) && inputs.containsKey(channel.getTo())
                        && inputs.merge(channel.getTo(), -1, Integer::sum) == 0) {
                    ready.add(channel.getTo());
                }
            }
        }
        // A short order means some stage never reached zero inputs; with unknown-stage channels
        // left out of the counts, only a cycle does that. Example: A→B and B→A leave nothing ready
        // and an empty order. The cycle check is skipped when a channel error was already
        // recorded.
        if (order.size() < stages.size() && errors.getErrors().length == 0) {
            errors.addError("The channels of the dataflow form a cycle");
        }
        return order;
    }
}
