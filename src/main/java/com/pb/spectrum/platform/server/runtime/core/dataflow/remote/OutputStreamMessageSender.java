package com.pb.spectrum.platform.server.runtime.core.dataflow.remote;

import com.pb.spectrum.platform.server.config.api.dataflow.remote.RemoteStageException;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;

/** Writes messages to a stream that an InputStreamMessageReceiver reads. */
public class OutputStreamMessageSender implements RemoteStageMessageSender {
    private final OutputStream output;
    private ObjectOutputStream objects;
    private boolean closed;

    public OutputStreamMessageSender(OutputStream output) {
        this.output = output;
    }

    /** Each message is flushed at once, and the stream forgets what it wrote so it does not grow. */
    @Override
    public synchronized void send(RemoteStageMessage message) throws RemoteStageException {
        try {
            objects().writeObject(message);
            objects.reset();
            objects.flush();
        } catch (IOException e) {
            throw new RemoteStageException(e);
        }
    }

    /** Closing again does nothing. */
    @Override
    public synchronized void close() throws RemoteStageException {
        if (closed) {
            return;
        }
        closed = true;
        try {
            objects().close();
        } catch (IOException e) {
            throw new RemoteStageException(e);
        }
    }

    private ObjectOutputStream objects() throws IOException {
        if (objects == null) {
            objects = new ObjectOutputStream(output);
        }
        return objects;
    }
}
