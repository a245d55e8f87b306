package com.pb.spectrum.platform.server.runtime.core.dataflow.remote.executor.impl;

import com.g1.dcg.stage.DataMap;
import com.g1.dcg.stage.Report;
import com.g1.dcg.stage.ResourceBundle;
import com.g1.dcg.stage.ResourceBundleFactory;
import com.g1.dcg.stage.StageException;
import com.pb.spectrum.platform.server.config.api.dataflow.remote.RemoteStageException;
import com.pb.spectrum.platform.server.runtime.core.dataflow.DataflowRuntimeManager.DataflowDecorator;
import com.pb.spectrum.platform.server.runtime.core.dataflow.DataflowRuntimeManager.DataflowProcess;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.ServerStageContext;
import com.pb.spectrum.platform.server.runtime.core.dataflow.remote.RemoteStageMessageSender;
import com.pb.spectrum.platform.server.runtime.core.dataflow.remote.ReportDataMessage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A stage run here for another server, as a dataflow of the engine. Its stages get this process (for the input and
 * output stages), a report that sends the rows of the active tables back, and resource bundles whose bytes are sent
 * back in chunks.
 */
class RemoteStageProcessImpl implements RemoteStageProcess, DataflowDecorator, Report, ResourceBundleFactory {

    private static final int BUNDLE_CHUNK = 8192;

    private final RemoteStageMessageSender sender;
    private final List<String> activeTables;
    private final List<RemoteStageInput> inputs = new ArrayList<>();
    private DataflowProcess dataflow;

    RemoteStageProcessImpl(RemoteStageMessageSender sender, List<String> activeTables) {
        this.sender = sender;
        this.activeTables = activeTables != null ? activeTables : Collections.emptyList();
    }

    void setDataflow(DataflowProcess dataflow) {
        this.dataflow = dataflow;
    }

    RemoteStageMessageSender getSender() {
        return sender;
    }

    @Override
    public List<RemoteStageInput> getInputs() {
        return inputs;
    }

    /** Runs the stage to its end; its failure is thrown unchecked, for the runner to send back. */
    @Override
    public void execute() {
        try {
            dataflow.run();
        } catch (StageException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    @Override
    public Object getInterface(Class<?> type, ServerStageContext stage) {
        return type == RemoteStageProcessImpl.class || type == Report.class || type == ResourceBundleFactory.class ? this : null;
    }

    @Override
    public boolean isTableActive(String tableName) {
        return activeTables.contains(tableName);
    }

    @Override
    public void storeData(String tableName, DataMap row) {
        try {
            sender.send(new ReportDataMessage(tableName, row));
        } catch (RemoteStageException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    @Override
    public ResourceBundle create(String bundleType, String bundleName) {
        return streamName -> new ResourceBundleOutputStream(bundleName, bundleType, streamName, sender, BUNDLE_CHUNK);
    }
}
