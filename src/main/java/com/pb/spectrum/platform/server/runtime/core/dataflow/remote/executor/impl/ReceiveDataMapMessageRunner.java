package com.pb.spectrum.platform.server.runtime.core.dataflow.remote.executor.impl;

import java.net.URL;
import java.util.List;
import java.util.concurrent.Callable;

/** Reads the request stream and feeds its data maps to the process's inputs; returns how many it read. */
public class ReceiveDataMapMessageRunner implements Callable<Long> {
    private final String id;
    private final URL requestURL;
    private final List<RemoteStageInput> inputs;
    private final ClassLoader classLoader;

    public ReceiveDataMapMessageRunner(String id, URL requestURL, List<RemoteStageInput> inputs, ClassLoader classLoader) {
        this.id = id;
        this.requestURL = requestURL;
        this.inputs = inputs;
        this.classLoader = classLoader;
    }

    @Override
    public Long call() throws Exception {
        throw new UnsupportedOperationException("Not yet: Remote stages and esclient streams: a stage of a remote server runs in a local job with its data streamed both ways");
    }
}
