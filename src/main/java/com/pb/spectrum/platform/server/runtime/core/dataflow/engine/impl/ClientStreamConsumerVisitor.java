package com.pb.spectrum.platform.server.runtime.core.dataflow.engine.impl;

import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.ServerStageContext;
import com.pb.spectrum.platform.server.runtime.executors.api.job.FileResource;

import java.util.ArrayList;
import java.util.List;

/** Collects the client (esclient) streams of a dataflow's stages; a process hands it each stage. */
public class ClientStreamConsumerVisitor {
    private final List<FileResource> fileResources = new ArrayList<>();

    /** A stage of the visited process; a stage without a client stream adds nothing. */
    public void visit(ServerStageContext stage) {
    }

    public List<FileResource> getFileResources() {
        return fileResources;
    }
}
