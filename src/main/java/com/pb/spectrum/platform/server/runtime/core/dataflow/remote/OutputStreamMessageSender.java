package com.pb.spectrum.platform.server.runtime.core.dataflow.remote;

import com.pb.spectrum.platform.server.config.api.dataflow.remote.RemoteStageException;

import java.io.OutputStream;

/** Writes messages to a stream that an InputStreamMessageReceiver reads. */
public class OutputStreamMessageSender implements RemoteStageMessageSender {
    private final OutputStream output;

    public OutputStreamMessageSender(OutputStream output) {
        this.output = output;
    }

    @Override
    public void send(RemoteStageMessage message) throws RemoteStageException {
        throw new UnsupportedOperationException("Not yet: Remote stages and esclient streams: a stage of a remote server runs in a local job with its data streamed both ways");
    }

    @Override
    public void close() throws RemoteStageException {
        throw new UnsupportedOperationException("Not yet: Remote stages and esclient streams: a stage of a remote server runs in a local job with its data streamed both ways");
    }
}
