package com.pb.spectrum.platform.server.runtime.core.dataflow.remote.controller.impl;

import com.pb.spectrum.platform.server.common.streaming.StreamingService;
import com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.io.DataMapInput;

import java.util.concurrent.Callable;

/** Sends the data maps of one input port on the request stream; returns how many it sent. */
public class SendRequestMessageRunner implements Callable<Long> {
    private final String id;
    private final int portIndex;
    private final DataMapInput input;
    private final StreamingService streamingService;
    private final String path;

    public SendRequestMessageRunner(String id, int portIndex, DataMapInput input, StreamingService streamingService, String path) {
        this.id = id;
        this.portIndex = portIndex;
        this.input = input;
        this.streamingService = streamingService;
        this.path = path;
    }

    @Override
    public Long call() throws Exception {
        throw new UnsupportedOperationException("Not yet: Remote stages and esclient streams: a stage of a remote server runs in a local job with its data streamed both ways");
    }
}
