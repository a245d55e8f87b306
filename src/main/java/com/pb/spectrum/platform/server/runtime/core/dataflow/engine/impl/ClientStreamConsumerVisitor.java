package com.pb.spectrum.platform.server.runtime.core.dataflow.engine.impl;

import com.g1.dcg.stage.URLProvider;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.ServerStageContext;
import com.pb.spectrum.platform.server.runtime.executors.api.job.FileResource;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/** Collects the client (esclient) streams of a dataflow's stages; a process hands it each stage. */
public class ClientStreamConsumerVisitor {
    private static final String CLIENT_PROTOCOL = "esclient";

    private final List<FileResource> fileResources = new ArrayList<>();

    /** A stage of the visited process; a stage without a client stream adds nothing. */
    public void visit(ServerStageContext stage) {
        if (stage.getSettings() instanceof URLProvider) {
            URL url = ((URLProvider) stage.getSettings()).getURL();
            if (url != null && CLIENT_PROTOCOL.equals(url.getProtocol())) {
                fileResources.add(new FileResource(stage.getStageId(), url.toString()));
            }
        }
    }

    public List<FileResource> getFileResources() {
        return fileResources;
    }
}
