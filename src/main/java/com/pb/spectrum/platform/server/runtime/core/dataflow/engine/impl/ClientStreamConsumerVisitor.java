package com.pb.spectrum.platform.server.runtime.core.dataflow.engine.impl;

import com.pb.spectrum.platform.server.runtime.executors.api.job.FileResource;

import java.util.List;

/** Collects the client (esclient) streams of a dataflow's stages. */
public class ClientStreamConsumerVisitor {

    public List<FileResource> getFileResources() {
        throw new UnsupportedOperationException("Not yet: Jobs: a dataflow engine stand-in, and submit, wait, pause, resume, cancel and clean up a job");
    }
}
