package com.pb.spectrum.platform.server.runtime.core.dataflow.remote;

import com.pb.spectrum.platform.server.config.api.dataflow.remote.RemoteStageException;

/** Collects messages and hands them to its sender as composite messages. */
public class BatchedRemoteStageMessageSender implements RemoteStageMessageSender {
    private final RemoteStageMessageSender sender;

    public BatchedRemoteStageMessageSender(RemoteStageMessageSender sender) {
        this.sender = sender;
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
