/*
 * Buffers messages and sends them to the wrapped sender as one CompositeRemoteStageMessage per 100
 * messages; close sends whatever remains first. Both public methods hold this object's lock, so
 * messages from several threads keep a single order.
 */
package com.pb.spectrum.platform.server.runtime.core.dataflow.remote;

import com.pb.spectrum.platform.server.config.api.dataflow.remote.RemoteStageException;

import java.util.ArrayList;
import java.util.List;

/** Collects messages and hands them to its sender as composite messages. */
public class BatchedRemoteStageMessageSender implements RemoteStageMessageSender {
    private static final int BATCH_SIZE = 100;

    private final RemoteStageMessageSender sender;
    private List<RemoteStageMessage> batch = new ArrayList<>();

    public BatchedRemoteStageMessageSender(RemoteStageMessageSender sender) {
        this.sender = sender;
    }

    @Override
    public synchronized void send(RemoteStageMessage message) throws RemoteStageException {
        batch.add(message);
        if (batch.size() >= BATCH_SIZE) {
            flush();
        }
    }

    /** Sends what is collected, then closes the sender. */
    @Override
    public synchronized void close() throws RemoteStageException {
        try {
            flush();
        } finally {
            // The wrapped sender is closed even when the final flush throws.
            sender.close();
        }
    }

    private void flush() throws RemoteStageException {
        if (!batch.isEmpty()) {
            // The list is swapped out before sending, so the composite owns its list and later
            // sends start a fresh batch, even when this send throws.
            List<RemoteStageMessage> messages = batch;
            batch = new ArrayList<>();
            sender.send(new CompositeRemoteStageMessage(messages));
        }
    }
}
